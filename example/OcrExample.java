import cn.com.elravik.ocr.config.OcrProperties;
import cn.com.elravik.ocr.exception.OcrException;
import cn.com.elravik.ocr.exception.OcrExceptionHandler;
import cn.com.elravik.ocr.model.OcrOptions;
import cn.com.elravik.ocr.model.OcrResult;
import cn.com.elravik.ocr.service.impl.AliyunOcrService;
import java.io.File;

/**
 * Example caller: recognises one image file or http(s) URL.
 * Usage: OcrExample <image file or URL> [type]; credentials and endpoint come from the
 * environment: OCR_ACCESS_KEY_ID, OCR_ACCESS_KEY_SECRET, OCR_ENDPOINT (e.g. 127.0.0.1:8443).
 */
public class OcrExample {
  public static void main(String[] args) {
    OcrProperties.OcrKeyConfig general = new OcrProperties.OcrKeyConfig();
    general.setAccessKeyId(System.getenv("OCR_ACCESS_KEY_ID"));
    general.setAccessKeySecret(System.getenv("OCR_ACCESS_KEY_SECRET"));
    general.setEndpoint(System.getenv("OCR_ENDPOINT"));
    OcrProperties properties = new OcrProperties();
    properties.setAliyun(new OcrProperties.AliyunConfig());
    properties.getAliyun().setGeneral(general);

    AliyunOcrService service = new AliyunOcrService(properties);
    service.setMonitorListener((e, context) -> System.out.println(
        "monitor: " + context.getProvider() + " " + context.getOperationType() + " failed: " + e.getMessage()));

    OcrOptions options = OcrOptions.defaultOptions();
    if (args.length > 1) {
      options.setType(args[1]);
    }
    try {
      OcrResult result = args[0].matches("(?i)https?://.*")
          ? service.recognize(args[0], options)
          : service.recognize(new File(args[0]), options);
      System.out.println("text:\n" + result.getText());
      System.out.println("confidence: " + result.getConfidence() + ", orientation: " + result.getOrientation());
    } catch (OcrException e) {
      System.out.println("error result: " + OcrExceptionHandler.handle(e));
    }
  }
}
