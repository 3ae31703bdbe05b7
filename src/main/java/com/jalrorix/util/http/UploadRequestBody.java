/*
 * Wraps another request body so that writing it reports progress: the wrapped body writes into a
 * buffered ForwardingSink, which passes each chunk on to OkHttp's sink and then tells the listener
 * the running count and the total. Content type and length come straight from the wrapped body.
 */
package com.jalrorix.util.http;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

/**
 * Wraps a request body to report how many of its bytes were sent.
 */
public class UploadRequestBody extends RequestBody {

    public interface UploadProgressListener {
        void onProgress(long currentBytes, long totalBytes);
    }

    private final RequestBody body;
    private final UploadProgressListener listener;

    public UploadRequestBody(RequestBody body, UploadProgressListener listener) {
        this.body = body;
        this.listener = listener;
    }

    @Override
    public MediaType contentType() {
        return body.contentType();
    }

    @Override
    public long contentLength() throws IOException {
        return body.contentLength();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        // The total is read once, before writing; a body of unknown length (-1) reports -1 as its
        // total throughout.
        final long total = contentLength();
        BufferedSink counting = Okio.buffer(new ForwardingSink(sink) {
            long written;

            @Override
            public void write(Buffer source, long byteCount) throws IOException {
                super.write(source, byteCount);
                // The count grows only as the buffer passes bytes on, so reports come in chunks
                // rather than byte by byte.
                written += byteCount;
                listener.onProgress(written, total);
            }
        });
        body.writeTo(counting);
        // Without this flush, bytes still held in the counting buffer would never reach the sink,
        // and the last report would fall short of the total.
        counting.flush();
    }
}
