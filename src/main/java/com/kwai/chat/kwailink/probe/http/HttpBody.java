package com.kwai.chat.kwailink.probe.http;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import okhttp3.MediaType;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSource;

/**
 * A request or response body: its content type and its text. For a response, contentLength is the
 * number of bytes read, at most the probe's length limit.
 */
public class HttpBody {

    public String contentType;
    public String bodyContent;
    public long contentLength;

    /**
     * Reads at most limit bytes (limit 0 or less: all of it) into target and closes the body. With
     * discard set the bytes are only counted, and bodyContent stays null. Text is decoded with the
     * charset of the content type, else UTF-8.
     */
    public static void parseBody(HttpBody target, ResponseBody body, int limit, boolean discard)
            throws IOException {
        if (target == null || body == null) {
            return;
        }
        try {
            MediaType mediaType = body.contentType();
            target.contentType = mediaType != null ? mediaType.toString() : null;
            BufferedSource source = body.source();
            Buffer buffer = new Buffer();
            long total = 0;
            while (limit <= 0 || total < limit) {
                long want = limit <= 0 ? 8192 : Math.min(8192, limit - total);
                long read = source.read(buffer, want);
                if (read == -1) {
                    break;
                }
                total += read;
                if (discard) {
                    buffer.clear();
                }
            }
            target.contentLength = total;
            if (!discard) {
                Charset charset = mediaType != null ? mediaType.charset(StandardCharsets.UTF_8) : StandardCharsets.UTF_8;
                target.bodyContent = buffer.readString(charset);
            }
        } finally {
            body.close();
        }
    }
}
