/*
 * Holds OCR request settings, with nested image-preprocessing and retry settings, all built
 * through Lombok builders.
 */
package cn.com.elravik.ocr.model;

import lombok.Builder;
import lombok.Data;

/**
 * Builder fields have no defaults, so any field left unset is false, 0 or null rather than the
 * values in defaultOptions.
 */
@Data
@Builder
public class OcrOptions {
  private boolean detectOrientation;
  private String language;
  private String type;
  private ImagePreprocessOptions preprocessOptions;
  private int timeout;
  private RetryOptions retryOptions;

  @Data
  @Builder
  public static class ImagePreprocessOptions {
    private boolean autoCrop;
    private boolean autoRotate;
    private boolean autoDenoise;
    private boolean autoContrast;
  }

  @Data
  @Builder
  public static class RetryOptions {
    private int maxAttempts;
    private long retryInterval;
    private boolean enableExponentialBackoff;
  }

  /**
   * Builds a new instance on each call, so a caller can change the result through the generated
   * setters without affecting other callers.
   */
  public static OcrOptions defaultOptions() {
    return OcrOptions.builder()
        .detectOrientation(true)
        .language("zh")
        .timeout(10000)
        .type("general")
        .preprocessOptions(
            ImagePreprocessOptions.builder()
                .autoCrop(true)
                .autoRotate(true)
                .autoDenoise(true)
                .autoContrast(true)
                .build())
        .retryOptions(
            RetryOptions.builder()
                .maxAttempts(3)
                .retryInterval(1000L)
                .enableExponentialBackoff(true)
                .build())
        .build();
  }
}
