/*
 * Builds a GET request for the URL and enqueues it on the SDK's shared HTTP client. Every path
 * ends in exactly one DownLoaderListener callback: a URL the builder rejects fails at once without
 * any network call, a transport error fails, and a response fails unless it carries bytes. The
 * bytes are read on the client's callback thread and then handed to the UI thread through
 * ThreadUtil.executeUI.
 */
package com.teltatra.sdk.allin.plugin.share.internal;

import com.teltatra.sdk.allin.base.allinbase.log.Flog;
import com.teltatra.sdk.allin.base.allinbase.net.KwaiOKHttpManager;
import com.teltatra.sdk.allin.base.allinbase.sourcelib.okhttp3.Call;
import com.teltatra.sdk.allin.base.allinbase.sourcelib.okhttp3.Callback;
import com.teltatra.sdk.allin.base.allinbase.sourcelib.okhttp3.Request;
import com.teltatra.sdk.allin.base.allinbase.sourcelib.okhttp3.Response;
import com.teltatra.sdk.allin.base.allinbase.sourcelib.okhttp3.ResponseBody;
import com.teltatra.sdk.allin.base.allinbase.utils.ThreadUtil;

import java.io.IOException;

/**
 * Fetches an image to share (http or https) with the SDK's HTTP client, off the main thread. The
 * listener is called on the main thread: success with the body's bytes on a 2xx answer with a
 * body, failure otherwise.
 */
public class DownLoader {

    private static final String TAG = "DownLoader";

    public void loadThumbImage(String url, DownLoaderListener listener) {
        Request request;
        try {
            // Request.Builder rejects a malformed or non-http(s) URL by throwing, so this catch
            // turns that into a normal failure callback.
            request = new Request.Builder().url(url).build();
        } catch (Exception e) {
            Flog.e(TAG, "bad image url: " + url);
            ThreadUtil.executeUI(listener::onLoadThumbFailed);
            return;
        }
        KwaiOKHttpManager.ins().getDefaultOKHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Flog.d(TAG, "loadThumbImage failed: " + e.getMessage());
                ThreadUtil.executeUI(listener::onLoadThumbFailed);
            }

            @Override
            public void onResponse(Call call, Response response) {
                byte[] data = null;
                // try-with-resources closes the body on every path, including non-2xx answers and
                // read errors, so the connection is released.
                try (ResponseBody body = response.body()) {
                    if (response.isSuccessful() && body != null) {
                        data = body.bytes();
                    }
                } catch (IOException e) {
                    Flog.d(TAG, "loadThumbImage read failed: " + e.getMessage());
                }
                // A zero-length body counts as a failure just like a non-2xx answer, a missing
                // body or a read error.
                if (data == null || data.length == 0) {
                    Flog.d(TAG, "loadThumbImage no image, code: " + response.code());
                    ThreadUtil.executeUI(listener::onLoadThumbFailed);
                    return;
                }
                // data is reassigned above, so the lambda captures this final copy.
                final byte[] image = data;
                ThreadUtil.executeUI(() -> listener.onLoadThumbSuccess(image));
            }
        });
    }

    public interface DownLoaderListener {
        void onLoadThumbSuccess(byte[] data);

        void onLoadThumbFailed();
    }
}
