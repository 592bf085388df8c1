package cn.com.elravik.ocr.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.com.elravik.ocr.exception.OcrException;
import cn.com.elravik.ocr.model.OcrOptions;
import cn.com.elravik.ocr.model.OcrResult;
import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The recognise jobs through the real SDK against the stand-in server in stubs/. */
class AliyunOcrServiceRecognizeTest {
  static final String TEXT = "HELLO WORLD\nOCR TEST 2026";
  static Process stub;
  static AliyunOcrService service;
  static byte[] image;

  @BeforeAll
  static void startStub() throws Exception {
    String keystore = "target/stub-keystore.p12";
    String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
    stub = new ProcessBuilder(java, "stubs/AliyunOcrServer.java", "0", keystore)
        .redirectErrorStream(true).start();
    BufferedReader out = new BufferedReader(new InputStreamReader(stub.getInputStream()));
    String line;
    do {
      line = out.readLine();
      assertNotNull(line, "the stand-in server stopped before it was ready");
    } while (!line.contains("listening on"));
    System.setProperty("javax.net.ssl.trustStore", keystore);
    System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
    String endpoint = line.substring(line.lastIndexOf(' ') + 1);
    service = new AliyunOcrService(
        AliyunOcrServiceTest.properties(AliyunOcrServiceTest.key("id", "secret", endpoint)));

    BufferedImage drawn = new BufferedImage(900, 260, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = drawn.createGraphics();
    g.setColor(Color.WHITE);
    g.fillRect(0, 0, 900, 260);
    g.setColor(Color.BLACK);
    g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 56));
    g.drawString("HELLO WORLD", 40, 100);
    g.drawString("OCR TEST 2026", 40, 200);
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    ImageIO.write(drawn, "png", png);
    image = png.toByteArray();
  }

  @AfterAll
  static void stopStub() {
    stub.destroy();
  }

  static void assertDrawnText(OcrResult result) {
    assertEquals(TEXT, result.getText());
    assertTrue(result.getConfidence() > 0 && result.getConfidence() <= 1, "" + result);
  }

  @Test
  void fileStreamAndBytesReturnTheDrawnText() throws Exception {
    File file = Files.write(Files.createTempFile("ocr", ".png"), image).toFile();
    file.deleteOnExit();
    OcrOptions options = OcrOptions.defaultOptions();
    assertDrawnText(service.recognize(file, options));
    assertDrawnText(service.recognize(new ByteArrayInputStream(image), options));
    assertDrawnText(service.recognize(image, options));
  }

  @Test
  void urlReturnsTheTextOfTheServedImage() throws Exception {
    HttpServer images = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    images.createContext("/image.png", exchange -> {
      exchange.sendResponseHeaders(200, image.length);
      exchange.getResponseBody().write(image);
      exchange.close();
    });
    images.start();
    try {
      String url = "http://127.0.0.1:" + images.getAddress().getPort() + "/image.png";
      assertDrawnText(service.recognize(url, OcrOptions.defaultOptions()));
    } finally {
      images.stop(0);
    }
  }

  @Test
  void unknownTypeUsesGeneralCredentialsAndNonImageFails() {
    OcrOptions options = OcrOptions.defaultOptions();
    options.setType("passport");
    assertDrawnText(service.recognize(image, options));
    assertThrows(OcrException.class, () -> service.recognize("no image".getBytes(), options));
  }
}
