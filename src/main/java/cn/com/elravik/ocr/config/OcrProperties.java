package cn.com.elravik.ocr.config;

import lombok.Data;

/**
 * OCR服务配置
 */
@Data
public class OcrProperties {
  private AliyunConfig aliyun;

  /**
   * 阿里云OCR配置，每种识别类型一组密钥
   */
  @Data
  public static class AliyunConfig {
    private OcrKeyConfig general;
    private OcrKeyConfig idCard;
    private OcrKeyConfig bankCard;
    private OcrKeyConfig businessLicense;
  }

  @Data
  public static class OcrKeyConfig {
    private String accessKeyId;
    private String accessKeySecret;
    private String endpoint;
    private String region;
  }
}
