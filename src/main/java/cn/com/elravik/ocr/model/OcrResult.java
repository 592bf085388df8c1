package cn.com.elravik.ocr.model;

import java.util.List;
import lombok.Data;

/**
 * OCR识别结果
 */
@Data
public class OcrResult {
  private String text;
  private double confidence;
  private Float orientation;
  private List<Object> blocks;
}
