package cn.com.elravik.ocr.exception;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cn.com.elravik.ocr.model.OcrResult;
import org.junit.jupiter.api.Test;

class OcrExceptionHandlerTest {

  @Test
  void ocrExceptionKeepsItsMessageOthersGetTheGenericOne() {
    OcrResult own = OcrExceptionHandler.handle(new OcrException("bad image"));
    assertEquals("bad image", own.getText());
    assertEquals(0.0, own.getConfidence());

    OcrResult other = OcrExceptionHandler.handle(new IllegalStateException("internal detail"));
    assertEquals("OCR 服务异常", other.getText());
    assertEquals(0.0, other.getConfidence());
  }
}
