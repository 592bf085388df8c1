/*
 * Turns exceptions into OcrResult values instead of rethrowing them. The text holds an error
 * message and the confidence is 0.0. An OcrException keeps its own message. Any other exception is
 * logged with its stack trace and replaced by a generic message.
 */
package cn.com.elravik.ocr.exception;

import cn.com.elravik.ocr.model.OcrResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OcrExceptionHandler {

  private static final Logger log = LoggerFactory.getLogger(OcrExceptionHandler.class);

  public static OcrResult handle(Exception e) {
    if (e instanceof OcrException) {
      log.error("OCR 异常: {}", e.getMessage());
      return createErrorResult(e.getMessage());
    }
    log.error("OCR 未知异常", e);
    return createErrorResult("OCR 服务异常");
  }

  private static OcrResult createErrorResult(String message) {
    OcrResult result = new OcrResult();
    result.setText(message);
    result.setConfidence(0.0);
    return result;
  }
}
