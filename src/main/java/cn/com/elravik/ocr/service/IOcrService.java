package cn.com.elravik.ocr.service;

import cn.com.elravik.ocr.model.OcrOptions;
import cn.com.elravik.ocr.model.OcrResult;

import java.io.File;
import java.io.InputStream;

/**
 * OCR服务接口
 */
public interface IOcrService {
    
    /**
     * 识别图片文件
     * @param file 图片文件
     * @param options OCR选项
     * @return 识别结果
     */
    OcrResult recognize(File file, OcrOptions options);
    
    /**
     * 识别图片输入流
     * @param inputStream 图片输入流
     * @param options OCR选项
     * @return 识别结果
     */
    OcrResult recognize(InputStream inputStream, OcrOptions options);
    
    /**
     * 识别图片字节数组
     * @param bytes 图片字节数组
     * @param options OCR选项
     * @return 识别结果
     */
    OcrResult recognize(byte[] bytes, OcrOptions options);
    
    /**
     * 识别图片URL
     * @param url 图片URL
     * @param options OCR选项
     * @return 识别结果
     */
    OcrResult recognize(String url, OcrOptions options);
}
