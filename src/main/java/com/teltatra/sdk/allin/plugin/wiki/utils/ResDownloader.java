/*
 * Downloads remote files asynchronously with the shared OkHttp client. downloadImage saves into
 * filesDir/v1 on a separate thread, hashes the saved file with MD5Utils and tells a
 * DownloadListener whether it matches the expected MD5. ResHelper.copyFilesToCache later copies
 * files from v1 to v2. downloadTffFile writes the body straight to a file chosen by the caller and
 * only logs failures. One instance is shared, created on first use.
 */
package com.teltatra.sdk.allin.plugin.wiki.utils;

import android.content.Context;

import com.teltatra.sdk.allin.base.allinbase.log.Flog;
import com.teltatra.sdk.allin.base.allinbase.net.KwaiOKHttpManager;
import com.teltatra.sdk.allin.base.allinbase.sourcelib.okhttp3.Call;
import com.teltatra.sdk.allin.base.allinbase.sourcelib.okhttp3.Callback;
import com.teltatra.sdk.allin.base.allinbase.sourcelib.okhttp3.Request;
import com.teltatra.sdk.allin.base.allinbase.sourcelib.okhttp3.Response;
import com.teltatra.sdk.allin.plugin.wiki.listener.DownloadListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ResDownloader {
    private static final String TAG = "ResDownloader";

    /**
     * volatile so a thread that skips the lock still sees a fully constructed instance.
     */
    private static volatile ResDownloader instance;

    private ResDownloader() {
    }

    public static ResDownloader getInstance() {
        if (instance == null) {
            synchronized (ResDownloader.class) {
                // Checked again inside the lock so two racing first calls create only one
                // instance.
                if (instance == null) {
                    instance = new ResDownloader();
                }
            }
        }
        return instance;
    }

    /**
     * Every outcome reaches the listener, from a network or saving thread, so callers must not
     * assume the main thread. onSuccess comes only after the file is written and its MD5 equals
     * netMd5 exactly, so netMd5 must be lowercase hex.
     */
    public void downloadImage(Context context,String url, String netMd5, String fileName, DownloadListener listener) {
        Request request = new Request.Builder()
                .url(url)
                .build();
        KwaiOKHttpManager.ins().getDefaultOKHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Flog.d(TAG, "downloadImage failed e:" + e.getMessage());
                listener.onFail(e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                // isSuccessful means a 2xx status; other statuses fail without saving anything.
                if (response.isSuccessful()) {
                    // 在新线程中保存文件
                    new Thread(()-> {
                        if (context == null) {
                            // The body is closed on each early exit to release the connection.
                            response.body().close();
                            listener.onFail("Context 为 null");
                            return;
                        }
                        //注意，Context的getFilesDir()方法，并不是指根目录，而是专门为当前应用分配的内部存储空间，所以是不需要权限的
                        File file = new File(context.getFilesDir(), "v1");
                        // 检查目录是否创建成功
                        if (!file.exists()) {
                            // mkdirs also creates missing parents; false here means the folder
                            // could not be made.
                            boolean dirCreated = file.mkdirs();
                            if (!dirCreated) {
                                Flog.e(TAG, "无法创建 v1 目录: " + file.getAbsolutePath());
                                response.body().close();
                                listener.onFail("创建v1目录失败");
                                return;
                            } else {
                                Flog.d(TAG, "v1 目录创建成功: " + file.getAbsolutePath());
                            }
                        }
                        File imageFile = new File(file, fileName);
                        // FileOutputStream truncates any earlier file of the same name.
                        try (FileOutputStream fos = new FileOutputStream(imageFile)) {
                            byte[] buffer = new byte[4096];
                            int len;
                            while ((len = response.body().byteStream().read(buffer)) != -1) {
                                fos.write(buffer, 0, len);
                            }
                            // 这儿计算图片md5并且对比md5的正确性
                            String md5Str = MD5Utils.calculateMD5(file + "/" + fileName);
                            Flog.d(TAG, fileName + "----->md5:" + md5Str);
                            if (md5Str.equals(netMd5)) {
                                Flog.d(TAG, fileName + "----->md5检验通过");
                                listener.onSuccess();
                            } else {
                                listener.onFail("md5检验不通过");
                            }
                        } catch (Throwable th) {
                            // Catching Throwable turns any read, write or hashing error into
                            // onFail.
                            listener.onFail("保存失败:" + th.getMessage());
                        } finally {
                            response.body().close();
                        }
                    }).start();
                } else {
                    response.body().close();
                    listener.onFail("下载未成功");
                }
            }
        });
    }

    /**
     * No callback is taken, so success or failure shows only in the log. The parent directory of
     * cachedFile must already exist, since an error opening the stream is only logged.
     */
    public void downloadTffFile(String urlStr, File cachedFile) {
        Flog.d(TAG, "downloadFile:" + urlStr + "---->cachedFile:" + cachedFile.getPath());
        Request request = new Request.Builder().url(urlStr).build();
        KwaiOKHttpManager.ins().getDefaultOKHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Flog.d(TAG, "downloadFile Failure, trigger exception:" + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                if (response.isSuccessful()) {
                    // Both streams close through try-with-resources even when the copy throws.
                    try (InputStream inputStream = response.body().byteStream();
                         OutputStream outputStream = new FileOutputStream(cachedFile)) {
                        byte[] buffer = new byte[1024];
                        int length;
                        while ((length = inputStream.read(buffer)) != -1) {
                            outputStream.write(buffer, 0, length);
                        }
                        inputStream.close();
                        outputStream.flush();
                        outputStream.close();
                    } catch (Throwable th) {
                        Flog.d(TAG, "downloadTffFile e:" + th.getMessage());
                    }
                } else {
                    Flog.d(TAG, "Failed to download file: " + response);
                    response.body().close();
                }
            }
        });
    }

}
