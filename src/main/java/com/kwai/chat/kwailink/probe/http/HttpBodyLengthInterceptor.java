package com.kwai.chat.kwailink.probe.http;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.ForwardingSource;
import okio.Okio;

/**
 * Lets at most limit bytes of a response body through (limit 0 or less: no cap), so a probe never
 * downloads more than it reports. Closing the capped body closes the connection's stream.
 */
public class HttpBodyLengthInterceptor implements Interceptor {

    private final int limit;

    public HttpBodyLengthInterceptor(int limit) {
        this.limit = limit;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Response response = chain.proceed(chain.request());
        final ResponseBody body = response.body();
        if (limit <= 0 || body == null) {
            return response;
        }
        long length = body.contentLength();
        ResponseBody capped = ResponseBody.create(body.contentType(),
                length < 0 ? -1 : Math.min(length, limit),
                Okio.buffer(new ForwardingSource(body.source()) {
                    long remaining = limit;

                    @Override
                    public long read(Buffer sink, long byteCount) throws IOException {
                        if (remaining <= 0) {
                            return -1;
                        }
                        long read = super.read(sink, Math.min(byteCount, remaining));
                        if (read > 0) {
                            remaining -= read;
                        }
                        return read;
                    }
                }));
        return response.newBuilder().body(capped).build();
    }
}
