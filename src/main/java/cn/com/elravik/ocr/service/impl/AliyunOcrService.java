/*
 * Runs text recognition through the Aliyun OCR API's basic recognition call and maps its JSON
 * payload into an OcrResult. The file, stream and byte-array entry points all reduce the image to
 * bytes and funnel into the byte-array overload. The URL overload instead passes the address for
 * the service to fetch. Each request picks an SDK client by the options' type string, creating and
 * caching it on first use from that type's key configuration. Every failure is wrapped as an
 * OcrException and reported to the optional monitor listener before being thrown.
 */
package cn.com.elravik.ocr.service.impl;

import cn.com.elravik.ocr.config.OcrProperties;
import cn.com.elravik.ocr.exception.OcrException;
import cn.com.elravik.ocr.model.OcrOptions;
import cn.com.elravik.ocr.model.OcrResult;
import cn.com.elravik.ocr.monitor.OcrMonitorListener;
import cn.com.elravik.ocr.monitor.OcrOperationContext;
import cn.com.elravik.ocr.service.IOcrService;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.aliyun.ocr_api20210707.Client;
import com.aliyun.ocr_api20210707.models.RecognizeBasicRequest;
import com.aliyun.ocr_api20210707.models.RecognizeBasicResponse;
import com.aliyun.ocr_api20210707.models.RecognizeBasicResponseBody;
import com.aliyun.teaopenapi.models.Config;
import com.aliyun.teautil.models.RuntimeOptions;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 阿里云OCR服务实现
 */
public class AliyunOcrService implements IOcrService {
    private static final Logger log = LoggerFactory.getLogger(AliyunOcrService.class);
    
    private final OcrProperties properties;
    /**
     * Keyed by the type string exactly as the caller passed it. "General" and "general" therefore
     * become two cached clients, even though both resolve to the same configuration.
     */
    private final Map<String, Client> clientCache = new ConcurrentHashMap<>();
    private OcrMonitorListener monitorListener;
    
    public AliyunOcrService(OcrProperties properties) {
        log.info("AliyunOcrService 初始化");
        this.properties = validateProperties(properties);
    }
    
    /**
     * Checks only that the Aliyun section exists. Per-type keys are checked lazily when a client
     * is first built.
     */
    private OcrProperties validateProperties(OcrProperties properties) {
        if (properties == null) {
            throw new OcrException("OCR properties cannot be null");
        }
        if (properties.getAliyun() == null) {
            throw new OcrException("Aliyun OCR properties cannot be null");
        }
        return properties;
    }

    public void setMonitorListener(OcrMonitorListener monitorListener) {
        this.monitorListener = monitorListener;
    }

    /**
     * 将异常交给监控监听器（如已设置），再由调用方抛出
     */
    private OcrException notifyMonitor(OcrException exception) {
        // The context always reports RECOGNIZE, whichever entry point failed. Returning the same
        // exception lets callers write throw notifyMonitor(...) in a single statement.
        if (monitorListener != null) {
            monitorListener.onOcrException(exception, OcrOperationContext.builder()
                .provider(OcrOperationContext.Provider.ALIYUN)
                .operationType(OcrOperationContext.OperationType.RECOGNIZE)
                .build());
        }
        return exception;
    }

    private Client getClient(String type) {
        // If createClient throws, ConcurrentHashMap stores no entry. A later call with the same
        // type will therefore try to build the client again.
        return clientCache.computeIfAbsent(type, this::createClient);
    }

    /**
     * Any failure is rewrapped with the type in its message, including the OcrException thrown by
     * getOcrConfig.
     */
    private Client createClient(String type) {
        try {
            OcrProperties.OcrKeyConfig config = getOcrConfig(type);
            if (config == null) {
                throw new OcrException("No valid OCR configuration found for type: " + type);
            }
            
            Config clientConfig = new Config()
                .setAccessKeyId(config.getAccessKeyId())
                .setAccessKeySecret(config.getAccessKeySecret());
            
            String endpoint = config.getEndpoint();
            if (endpoint == null || endpoint.trim().isEmpty()) {
                // Without an explicit endpoint, one is built from the region. For example, region
                // cn-hangzhou gives ocr-api.cn-hangzhou.aliyuncs.com.
                endpoint = "ocr-api." + config.getRegion() + ".aliyuncs.com";
            }
            clientConfig.endpoint = endpoint;
            
            return new Client(clientConfig);
        } catch (Exception e) {
            log.error("Failed to create Aliyun OCR client for type: {}", type, e);
            throw new OcrException("Failed to create Aliyun OCR client for type: " + type, e);
        }
    }
    
    private OcrProperties.OcrKeyConfig getOcrConfig(String type) {
        OcrProperties.OcrKeyConfig config = null;
        // Matching ignores case, so "IdCard" selects the id-card keys. Any unrecognised type
        // silently uses the general keys.
        switch (type.toLowerCase()) {
            case "general":
                config = properties.getAliyun().getGeneral();
                break;
            case "idcard":
                config = properties.getAliyun().getIdCard();
                break;
            case "bankcard":
                config = properties.getAliyun().getBankCard();
                break;
            case "businesslicense":
                config = properties.getAliyun().getBusinessLicense();
                break;
            default:
                config = properties.getAliyun().getGeneral();
        }
        
        // Both the key id and the secret must be non-blank, otherwise no client is built for this
        // type.
        if (config == null || 
            config.getAccessKeyId() == null || config.getAccessKeyId().trim().isEmpty() ||
            config.getAccessKeySecret() == null || config.getAccessKeySecret().trim().isEmpty()) {
            throw new OcrException("Invalid OCR configuration for type: " + type);
        }
        
        return config;
    }
    
    @Override
    public OcrResult recognize(File file, OcrOptions options) {
        try {
            log.debug("Recognizing image from file: {}", file.getAbsolutePath());
            // Loads the whole file into memory. Errors from the byte-array overload are not
            // IOExceptions, so they pass straight through, already reported to the monitor.
            byte[] imageBytes = Files.readAllBytes(file.toPath());
            return recognize(imageBytes, options);
        } catch (IOException e) {
            log.error("Failed to read image file: {}", file.getAbsolutePath(), e);
            throw notifyMonitor(new OcrException("Failed to read image file: " + file.getAbsolutePath(), e));
        }
    }
    
    @Override
    public OcrResult recognize(InputStream inputStream, OcrOptions options) {
        try {
            log.debug("Recognizing image from input stream");
            // readAllBytes leaves the stream open, so closing it remains the caller's job.
            byte[] imageBytes = inputStream.readAllBytes();
            return recognize(imageBytes, options);
        } catch (IOException e) {
            log.error("Failed to read image from input stream", e);
            throw notifyMonitor(new OcrException("Failed to read image from input stream", e));
        }
    }
    
    @Override
    public OcrResult recognize(byte[] imageBytes, OcrOptions options) {
        try {
            log.debug("Recognizing image from byte array, size: {} bytes", imageBytes.length);
            
            // A null type falls back to "general", which guarantees getOcrConfig never receives
            // null from this path.
            String type = options.getType() != null ? options.getType() : "general";
            Client client = getClient(type);
            
            RecognizeBasicRequest request = new RecognizeBasicRequest()
                .setBody(new ByteArrayInputStream(imageBytes))
                .setNeedRotate(options.isDetectOrientation());
            
            // This line and getClient both sit inside the try. A client-creation failure is
            // therefore wrapped a second time under the byte-array message before being reported.
            RecognizeBasicResponse response = client.recognizeBasicWithOptions(request, new RuntimeOptions());
            return convertToOcrResult(response.getBody());

        } catch (Exception e) {
            log.error("Failed to recognize image from byte array", e);
            throw notifyMonitor(new OcrException("Failed to recognize image from byte array", e));
        }
    }
    
    @Override
    public OcrResult recognize(String url, OcrOptions options) {
        try {
            log.debug("Recognizing image from URL: {}", url);
            
            String type = options.getType() != null ? options.getType() : "general";
            Client client = getClient(type);
            
            RecognizeBasicRequest request = new RecognizeBasicRequest()
                .setUrl(url)
                .setNeedRotate(options.isDetectOrientation());
            
            // Unlike the byte overload, no image is read locally; the service downloads it from
            // the URL.
            RecognizeBasicResponse response = client.recognizeBasicWithOptions(request, new RuntimeOptions());
            return convertToOcrResult(response.getBody());
            
        } catch (Exception e) {
            log.error("Failed to recognize image from URL: {}", url, e);
            throw notifyMonitor(new OcrException("Failed to recognize image from URL: " + url, e));
        }
    }
    
    /**
     * When the response has no data string, the result comes back with nothing set and no error is
     * raised.
     */
    private OcrResult convertToOcrResult(RecognizeBasicResponseBody body) {
        OcrResult result = new OcrResult();
        
        String dataStr = body.getData();
        if (dataStr != null && !dataStr.isEmpty()) {
            try {
                JSONObject dataJson = JSON.parseObject(dataStr);

                // 设置文本内容
                result.setText(dataJson.getString("content"));

                // 设置置信度
                Float confidence = dataJson.getFloat("prism_confidence");
                // A missing prism_confidence is reported as full confidence, 1.0, rather than left
                // unset.
                if (confidence != null) {
                    result.setConfidence(confidence);
                } else {
                    result.setConfidence(1.0);
                }
                
                // The angle is copied only when present, so a response without it leaves the
                // orientation at the OcrResult default.
                Float orientation = dataJson.getFloat("angle");
                if (orientation != null) {
                    result.setOrientation(orientation);
                }

                // 如果有详细的文本块信息
                if (dataJson.containsKey("prism_wordsInfo")) {
                    result.setBlocks(null);
                }
                
            } catch (Exception e) {
                log.error("Failed to parse OCR response data: {}", dataStr, e);
                // Not reported to the monitor here. The calling recognize handler catches it and
                // reports the wrapped exception instead.
                throw new OcrException("Failed to parse OCR response data", e);
            }
        }
        
        return result;
    }
}
