/*
 * Holds which OCR provider and which kind of operation an event came from, and is passed to
 * monitor listeners alongside the exception. Lombok's @Data generates the accessors, equals,
 * hashCode and toString. Instances come from the nested builder, which collects both fields and
 * hands them to the package-private constructor.
 */
package cn.com.elravik.ocr.monitor;

import lombok.Data;

/**
 * OCR操作上下文信息
 */
@Data
public class OcrOperationContext {
    /**
     * OCR服务提供商
     */
    public enum Provider { ALIYUN, TENCENT, BAIDU, LOCAL }

    /**
     * OCR操作类型
     */
    public enum OperationType { RECOGNIZE, BATCH_RECOGNIZE }

    /**
     * OCR服务提供商
     */
    private Provider provider;

    /**
     * OCR操作类型
     */
    private OperationType operationType;

    /**
     * Package-private, so code outside this package obtains instances through builder().
     */
    OcrOperationContext(Provider provider, OperationType operationType) {
        this.provider = provider;
        this.operationType = operationType;
    }

    public static OcrOperationContextBuilder builder() {
        return new OcrOperationContextBuilder();
    }

    public static class OcrOperationContextBuilder {
        private Provider provider;
        private OperationType operationType;

        OcrOperationContextBuilder() {
        }

        public OcrOperationContext.OcrOperationContextBuilder provider(Provider provider) {
            this.provider = provider;
            return this;
        }

        public OcrOperationContext.OcrOperationContextBuilder operationType(OperationType operationType) {
            this.operationType = operationType;
            return this;
        }

        /**
         * Unset builder fields stay null and are passed through unchanged; no field is required.
         */
        public OcrOperationContext build() {
            return new OcrOperationContext(this.provider, this.operationType);
        }

        @Override
        public String toString() {
            return "OcrOperationContext.OcrOperationContextBuilder(provider=" + this.provider + ", operationType="
                    + this.operationType + ")";
        }
    }
}
