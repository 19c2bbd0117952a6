/*
 * Wraps each call's request and response bodies in counting wrappers that pass every byte through
 * and report running totals to the listeners. Upload counts come in while OkHttp writes the
 * request inside chain.proceed. Download counts come in later, as the caller reads the returned
 * body's source.
 */
package com.lib.base.http.interceptor;

import com.lib.base.http.progress.ProgressListener;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.ForwardingSink;
import okio.ForwardingSource;
import okio.Okio;

/**
 * Reports the bytes written of the request body to up and the bytes read of the response body to
 * down; either may be null.
 */
public class ProgressInterceptor implements Interceptor {

    /**
     * A null listener leaves that body unwrapped.
     */
    private final ProgressListener mUpListener;
    private final ProgressListener mDownListener;

    public ProgressInterceptor(ProgressListener upListener, ProgressListener downListener) {
        mUpListener = upListener;
        mDownListener = downListener;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        // A request with no body, such as a GET, gets no upload reports.
        if (mUpListener != null && request.body() != null) {
            request = request.newBuilder()
                    .method(request.method(), new ProgressRequestBody(request.body(), mUpListener))
                    .build();
        }
        Response response = chain.proceed(request);
        if (mDownListener != null && response.body() != null) {
            response = response.newBuilder()
                    .body(new ProgressResponseBody(response.body(), mDownListener))
                    .build();
        }
        return response;
    }

    private static class ProgressRequestBody extends RequestBody {
        private final RequestBody mBody;
        private final ProgressListener mListener;

        ProgressRequestBody(RequestBody body, ProgressListener listener) {
            mBody = body;
            mListener = listener;
        }

        @Override
        public MediaType contentType() {
            return mBody.contentType();
        }

        @Override
        public long contentLength() throws IOException {
            return mBody.contentLength();
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            // When the length is unknown (-1), done is never reported true, because the written
            // count can never equal -1.
            long total = contentLength();
            BufferedSink counting = Okio.buffer(new ForwardingSink(sink) {
                private long mWritten;

                @Override
                public void write(Buffer source, long byteCount) throws IOException {
                    super.write(source, byteCount);
                    mWritten += byteCount;
                    // Progress is reported once per write that reaches this sink. For example, a
                    // 10-byte body written as 6 and then 4 bytes gives (6,10,false) and then
                    // (10,10,true).
                    mListener.onProgress(mWritten, total, mWritten == total);
                }
            });
            mBody.writeTo(counting);
            // The buffered wrapper may still hold the last bytes; without the flush they would
            // neither reach the real sink nor be counted.
            counting.flush();
        }
    }

    private static class ProgressResponseBody extends ResponseBody {
        private final ResponseBody mBody;
        private final BufferedSource mSource;

        ProgressResponseBody(ResponseBody body, ProgressListener listener) {
            mBody = body;
            // The total is read once, here, and is -1 when the length is unknown.
            long total = body.contentLength();
            // The source is built once, so source() returns the same instance on every call and
            // the count carries over across reads.
            mSource = Okio.buffer(new ForwardingSource(body.source()) {
                private long mRead;

                @Override
                public long read(Buffer sink, long byteCount) throws IOException {
                    long read = super.read(sink, byteCount);
                    if (read != -1) {
                        mRead += read;
                    }
                    // Also called at end of stream, where read is -1 and done is true. For
                    // example, a 10-byte body read once and then exhausted gives (10,10,false) and
                    // then (10,10,true).
                    listener.onProgress(mRead, total, read == -1);
                    return read;
                }
            });
        }

        @Override
        public MediaType contentType() {
            return mBody.contentType();
        }

        @Override
        public long contentLength() {
            return mBody.contentLength();
        }

        @Override
        public BufferedSource source() {
            return mSource;
        }
    }
}
