package cn.com.elravik.ocr.exception;

/**
 * OCR服务异常
 */
public class OcrException extends RuntimeException {

  public OcrException(String message) {
    super(message);
  }

  public OcrException(String message, Throwable cause) {
    super(message, cause);
  }
}
