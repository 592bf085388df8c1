package cn.com.elravik.ocr.monitor;

import cn.com.elravik.ocr.exception.OcrException;

/**
 * OCR操作监控监听器接口
 */
public interface OcrMonitorListener {
    /**
     * 当发生OCR异常时回调
     * @param exception 异常信息
     * @param context 操作上下文
     */
    public void onOcrException(OcrException exception, OcrOperationContext context);
}
