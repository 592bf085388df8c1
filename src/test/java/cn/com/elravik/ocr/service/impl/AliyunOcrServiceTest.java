package cn.com.elravik.ocr.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.com.elravik.ocr.config.OcrProperties;
import cn.com.elravik.ocr.exception.OcrException;
import cn.com.elravik.ocr.model.OcrOptions;
import cn.com.elravik.ocr.monitor.OcrOperationContext;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class AliyunOcrServiceTest {

  static OcrProperties.OcrKeyConfig key(String id, String secret, String endpoint) {
    OcrProperties.OcrKeyConfig key = new OcrProperties.OcrKeyConfig();
    key.setAccessKeyId(id);
    key.setAccessKeySecret(secret);
    key.setEndpoint(endpoint);
    return key;
  }

  static OcrProperties properties(OcrProperties.OcrKeyConfig general) {
    OcrProperties properties = new OcrProperties();
    properties.setAliyun(new OcrProperties.AliyunConfig());
    properties.getAliyun().setGeneral(general);
    return properties;
  }

  static String causes(Throwable e) {
    StringBuilder messages = new StringBuilder();
    for (Throwable t = e; t != null; t = t.getCause()) {
      messages.append(t.getMessage()).append('\n');
    }
    return messages.toString();
  }

  @Test
  void missingPropertiesAreRefused() {
    assertThrows(OcrException.class, () -> new AliyunOcrService(null));
    assertThrows(OcrException.class, () -> new AliyunOcrService(new OcrProperties()));
  }

  @Test
  void blankCredentialsOfTheChosenTypeFailNamingIt() {
    OcrProperties properties = properties(key("id", "secret", null));
    properties.getAliyun().setIdCard(key("id", "  ", null));
    properties.getAliyun().setBankCard(key("", "secret", null));
    AliyunOcrService service = new AliyunOcrService(properties);
    OcrOptions options = OcrOptions.defaultOptions();

    for (String type : new String[] {"IdCard", "bankcard"}) {
      options.setType(type);
      OcrException e =
          assertThrows(OcrException.class, () -> service.recognize(new byte[] {1}, options));
      assertTrue(causes(e).contains("Invalid OCR configuration for type: " + type), causes(e));
    }
  }

  @Test
  void eachFailureReachesTheMonitorOnceWithItsContext() throws Exception {
    AliyunOcrService service = new AliyunOcrService(properties(key("id", "", null)));
    List<OcrException> heard = new ArrayList<>();
    List<OcrOperationContext> contexts = new ArrayList<>();
    service.setMonitorListener((exception, context) -> {
      heard.add(exception);
      contexts.add(context);
    });
    File image = Files.write(Files.createTempFile("ocr", ".png"), new byte[] {1}).toFile();
    image.deleteOnExit();

    // A failure in recognize(byte[]) behind recognize(File), then the file's own read failure.
    for (File file : new File[] {image, new File(image.getPath() + ".missing")}) {
      heard.clear();
      OcrException thrown =
          assertThrows(OcrException.class, () -> service.recognize(file, OcrOptions.defaultOptions()));
      assertEquals(List.of(thrown), heard); // the very exception thrown, once
    }
    for (OcrOperationContext context : contexts) {
      assertEquals(OcrOperationContext.Provider.ALIYUN, context.getProvider());
      assertEquals(OcrOperationContext.OperationType.RECOGNIZE, context.getOperationType());
    }
  }
}
