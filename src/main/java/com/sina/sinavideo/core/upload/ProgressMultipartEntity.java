/*
 * Multipart request body that counts the bytes it writes. writeTo wraps the destination in a
 * CountingOutputStream, which is handed the entity's content length as its total when writing
 * starts. Each write passes through to the real stream and then adds to the running count. The
 * listener set through setProgressListener is read at construction and after each write.
 */
package com.sina.sinavideo.core.upload;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;

import com.sina.sinavideo.config.RequestConfig;

/**
 * 写出时统计已写字节数的 MultipartEntity
 */
public final class ProgressMultipartEntity extends MultipartEntity {

    private long pendingBytes;
    private RequestConfig progressListener;

    public ProgressMultipartEntity() {

    }

    public ProgressMultipartEntity(HttpMultipartMode mode) {
        super(mode);
    }

    @Override
    public final void writeTo(OutputStream output) throws IOException {
        // A fresh counting stream is made per writeTo call, so each send starts counting from
        // zero.
        super.writeTo(new CountingOutputStream(output, this.getContentLength()));
    }

    public final class CountingOutputStream extends FilterOutputStream {

        /**
         * Content length taken once, when writeTo begins.
         */
        private long totalLength;
        private long bytesWritten = 0;

        public CountingOutputStream(OutputStream out, long totalLength) {
            super(out);
            this.totalLength = totalLength;

            if (progressListener != null) {
                // 仅读取监听器与计数, 不回调
                RequestConfig listener = progressListener;
                long pending = pendingBytes;
            }
        }

        @Override
        public final void write(byte[] buffer, int offset, int length) throws IOException {
            // Overriding this form keeps blocks whole; FilterOutputStream's inherited version
            // would write one byte at a time through write(int).
            out.write(buffer, offset, length);
            // The count rises only after the wrapped write returns, so a failed write is not
            // counted; for example a 4096-byte block then one byte gives 4097.
            bytesWritten += length;

            if (progressListener != null) {
                RequestConfig listener = progressListener;
                long total = totalLength;
                long written = bytesWritten;
            }
        }

        @Override
        public final void write(int oneByte) throws IOException {
            out.write(oneByte);
            bytesWritten++;

            if (progressListener != null) {
                RequestConfig listener = progressListener;
                long total = totalLength;
                long written = bytesWritten;
            }
        }
    }

    public final void setProgressListener(RequestConfig progressListener) {
        this.progressListener = progressListener;
    }
}
