/*
 * Keeps the last wiki URL, extension parameters and listener in one shared instance, and keeps
 * wiki resource files in step with a server list. Every open call overwrites those fields first.
 * openWiki then builds a full-screen dialog web view on the UI thread, choosing the C1 or C5 view
 * by project code. The openGameWiki variants instead start an activity class from the last
 * activity. requestWikiRes fetches the resource list, downloads each file whose cached MD5
 * differs, and then has a background thread wait for every started download before it either
 * copies the v1 files to the cache or deletes them.
 */
package com.teltatra.sdk.allin.plugin.wiki;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.teltatra.sdk.allin.base.allinbase.lifecycle.ActivityLifeCycleManager;
import com.teltatra.sdk.allin.base.allinbase.log.Flog;
import com.teltatra.sdk.allin.base.allinbase.net.KwaiHttp;
import com.teltatra.sdk.allin.base.allinbase.net.KwaiNetException;
import com.teltatra.sdk.allin.base.allinbase.notch.strategy.PaddingContentStrategy;
import com.teltatra.sdk.allin.base.allinbase.utils.ThreadUtil;
import com.teltatra.sdk.allin.base.allinbase.views.webview.AllinWebViewManager;
import com.teltatra.sdk.allin.base.allinbase.views.webview.configs.WebViewConfig;
import com.teltatra.sdk.allin.base.allinbase.views.webview.container.ContainerType;
import com.teltatra.sdk.allin.base.allinbase.views.webview.styleable.base.BaseStyleableWebView;
import com.teltatra.sdk.allin.core.allin.AllinBaseManager;
import com.teltatra.sdk.allin.plugin.wiki.listener.DownloadListener;
import com.teltatra.sdk.allin.plugin.wiki.listener.WikiFinisiListener;
import com.teltatra.sdk.allin.plugin.wiki.net.ResourceBean;
import com.teltatra.sdk.allin.plugin.wiki.net.ResourceRequest;
import com.teltatra.sdk.allin.plugin.wiki.utils.CacheHelper;
import com.teltatra.sdk.allin.plugin.wiki.utils.ResDownloader;
import com.teltatra.sdk.allin.plugin.wiki.utils.ResHelper;
import com.teltatra.sdk.allin.plugin.wiki.webview.WikiC1WebView;
import com.teltatra.sdk.allin.plugin.wiki.webview.WikiC5WebView;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

public class WikiManager {

    private static final String TAG = "WikiManager";

    /**
     * Starts empty and is overwritten by each open call, even when that call later opens nothing.
     */
    private String h5url = "";

    /**
     * Stays null until an open call passes a non-empty map. A later call with a null or empty map
     * keeps the previous value. If the map has no "extensionData" entry, the cast stores null.
     */
    private Map<String, Object> params = null;

    private WikiFinisiListener listener;

    public String getH5url() {
        return h5url;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public WikiFinisiListener getListener() {
        return listener;
    }

    private WikiManager() {
    }

    /**
     * Lazy holder idiom: INS is built once, when the JVM first initialises Holder, and class
     * initialisation is thread-safe.
     */
    private static final class Holder {
        private static final WikiManager INS = new WikiManager();
    }

    public static WikiManager getIns() {
        return Holder.INS;
    }

    /**
     * 打开对应项目（c1 / c5）的 WIKI 页面
     *
     * @param h5url    WIKI H5 页面链接地址
     * @param params   WIKI H5 页面参数
     * @param listener 对应操作回调
     */
    public void openWiki(String h5url, Map<String, Object> params, WikiFinisiListener listener) {

        // Stored before the UI post, so the getters return the new values even if the web view is
        // never opened.
        this.h5url = h5url;
        this.listener = listener;

        String projectCode = "";

        if (params != null && !params.isEmpty()){
            try {
                // String.valueOf turns a missing entry into the text "null". A non-Map
                // "extensionData" throws ClassCastException, and params is reset to an empty map.
                // If params is null or empty, projectCode stays "" and the unknown-project branch
                // is taken.
                projectCode = String.valueOf(params.get("projectCode"));
                this.params = (Map<String, Object>) params.get("extensionData");
            } catch (Exception e){
                Flog.d(TAG, "openGameWiki Exception:" + e);
                this.params = new HashMap<>();
            }
        }

        // Effectively-final copy, so the anonymous Runnable can capture it.
        String project = projectCode;

        ThreadUtil.executeUI(new Runnable() {
            @Override
            public void run() {

                // The URL is read from the field when the runnable runs, not from the argument. If
                // a second open call lands before this runs, the later URL is used.
                WebViewConfig config = new WebViewConfig()
                        .setNotchStrategy(new PaddingContentStrategy())
                        .setTag("wiki")
                        .setContainerType(ContainerType.DIALOG_FULL_SCREEN)
                        .setUrl(WikiManager.this.h5url);

                Context context = AllinBaseManager.getInstance().getContext();

                BaseStyleableWebView wikiWebView;
                // Only the exact strings "c1" and "c5" open a view. Anything else returns without
                // opening and without calling the listener.
                if ("c1".equals(project)){
                    wikiWebView= new WikiC1WebView(context, config);
                } else if("c5".equals(project)){
                    wikiWebView = new WikiC5WebView(context, config);
                } else {
                    Flog.e(TAG, "unknown project, failed to open wiki page");
                    return;
                }
                // The last tracked activity hosts the dialog. With no activity, the built web view
                // is dropped.
                Activity activity = ActivityLifeCycleManager.ins().getLastActivity();
                if (activity != null) {
                    AllinWebViewManager.getInstance().openWebView(activity, wikiWebView);
                } else {
                    Flog.d(TAG, "activity is null, don't open wiki");
                }
            }
        });
    }

    public void openGameWiki(String h5url, Map<String, Object> params, WikiFinisiListener listener){
        // Launches WikiWebViewActivity, with the same stored state as the C5 variant.
        this.openGameWikiInternal(h5url, params, listener, WikiWebViewActivity.class);
    }

    /**
     * Deprecated
     * 该方法将被废弃，请使用 openGameWiki
    */
    @Deprecated
    public void openGameWikiForC5(String h5url, Map<String, Object> params, WikiFinisiListener listener) {
        this.openGameWikiInternal(h5url, params, listener, WikiC5WebViewActivity.class);
    }

    /**
     * Unlike openWiki, this runs on the caller's thread and ignores projectCode.
     */
    private void openGameWikiInternal(String h5url, Map<String, Object> params, WikiFinisiListener listener, Class<?> clazz) {
        this.h5url = h5url;
        this.listener = listener;

        if (params != null && !params.isEmpty()){
            try {
                this.params = (Map<String, Object>) params.get("extensionData");
            } catch (Exception e){
                Flog.d(TAG, "openGameWiki Exception:" + e);
                this.params = new HashMap<>();
            }
        }
        // getLastActivity() is both the Intent context and the starter. If there is none, nothing
        // is opened.
        Activity curActivity = ActivityLifeCycleManager.ins().getLastActivity();
        if (curActivity == null) {
            Flog.d(TAG, "activity is null, don't open game wiki");
            return;
        }
        // The intent carries no extras. The URL, params and listener are kept only in this
        // instance's fields.
        Intent intent = new Intent(curActivity, clazz);
        curActivity.startActivity(intent);
    }

    /**
     * 请求资源包
     */
    public void requestWikiRes(Context context, String domain, String gameId){
        // The region and the second value are fixed. Only domain and gameId vary per call.
        KwaiHttp.ins()
                .create(ResourceRequest.class)
                .requestWikiRes(domain, "cn", "301", gameId)
                .subscribe(new KwaiHttp.KwaiHttpSubscriber<ResourceBean>() {
                    @Override
                    public void onResponse(ResourceBean result) {
                        // A non-zero result code ends processing without a log entry or any file
                        // change.
                        if (result.getCode() != 0) {
                            return;
                        }
                        if (result.getData() == null || result.getData().getList() == null) {
                            Flog.d(TAG, "result or data or list is null");
                            return;
                        }
                        List<ResourceBean.DataBean.ListBean> beans = result.getData().getList();
                        // If the title set does not match, nothing is downloaded, copied or
                        // deleted.
                        if (!checkTitle(beans)) {
                            Flog.d(TAG, "the title is not aligned with the server");
                            return;
                        }

                        // Download callbacks may arrive on other threads. The AtomicBoolean makes
                        // a failure visible to the loop and to the waiting thread.
                        AtomicBoolean failed = new AtomicBoolean(false);
                        // Each started download gives one permit back when it has succeeded or failed.
                        Semaphore answered = new Semaphore(0);
                        // Counts only downloads actually started, and the waiter acquires exactly
                        // that many permits. Example: 8 titles with 3 matching cached MD5s gives
                        // started = 5, so the thread waits for 5 releases.
                        int started = 0;
                        for (ResourceBean.DataBean.ListBean bean : beans) {
                            String title = bean.getTitle();
                            String src = bean.getSrc();
                            String md5 = bean.getSrcMd5();
                            String md5CacheKey = getMMKVMd5Key(title);
                            String localFileMd5 = CacheHelper.getInstance().getFileMd5(md5CacheKey);
                            Flog.d(TAG, "title:" + title + "---->md5:" + md5 + "--------->localMd5:" + localFileMd5);
                            // An empty or missing cached MD5 never matches, so that resource is
                            // downloaded.
                            if (!TextUtils.isEmpty(localFileMd5) && localFileMd5.equals(md5)) {
                                Flog.d(TAG, "md5一致," + title + "资源无须重新下载,跳过" );
                                continue;
                            }
                            // Incremented before the call, so a callback that fires synchronously
                            // is still counted against its permit.
                            started++;
                            ResDownloader.getInstance().downloadImage(context, src, md5, getLocalFileName(title), new DownloadListener() {
                                @Override
                                public void onSuccess() {
                                    // The MD5 is cached only on success. A failed resource is
                                    // retried on the next request.
                                    CacheHelper.getInstance().cacheFileMd5(md5CacheKey, md5);
                                    answered.release();
                                }

                                @Override
                                public void onFail(String msg) {
                                    Flog.d(TAG, "下载失败：" + msg);
                                    failed.set(true);
                                    answered.release();
                                }
                            });
                            // This sees only failures already reported. A download that fails
                            // asynchronously after the check does not stop the loop. Resources
                            // after a break are neither started nor counted.
                            if (failed.get()) {
                                Flog.d(TAG, "Exiting loop due to download failure.");
                                break;
                            }
                        }


                        // Once every started download has answered, the flag chooses between
                        // copying v1 to the cache and deleting v1.
                        int downloads = started;
                        // Waiting happens off the response callback so it is not blocked. With
                        // started = 0, acquiring 0 permits returns at once and the copy branch
                        // runs.
                        new Thread(() -> {
                            answered.acquireUninterruptibly(downloads);
                            if (!failed.get()) {
                                Flog.d(TAG, "copy v1 to v2");
                                ResHelper.copyFilesToCache(context);
                            } else {
                                Flog.d(TAG, "delete v1");
                                if (context == null) {
                                    return;
                                }
                                // Only direct children of files/v1 are deleted. File.delete
                                // returns false for a non-empty subdirectory, which is logged as
                                // not deleted.
                                File dir = new File(context.getFilesDir() + File.separator + "v1");
                                if (dir.exists() && dir.isDirectory()) {
                                    File[] files = dir.listFiles();
                                    if (files != null) {
                                        for (File file : files) {
                                            CacheHelper.getInstance().clear();
                                            boolean isDeleted = file.delete();
                                            Flog.d(TAG, "v1资源文件是否删除成功:" + isDeleted);
                                        }
                                    }
                                }
                            }
                        }).start();

                    }

                    @Override
                    public void onFailure(KwaiNetException ke) {
                        // A network failure is only logged. Existing files and cached MD5s are
                        // untouched.
                        Flog.d(TAG, String.format("onFailure：%s", ke.getMessage()));
                    }
                });
    }

    /**
     * Checks the received titles, with duplicates collapsed, against the 8 expected names. Fewer
     * than 8 distinct titles pass only if each one is expected: {"404","close"} gives true, and an
     * empty list also gives true. With 8 or more, all expected names must be present: 8 distinct
     * titles including one unknown give false.
     */
    private boolean checkTitle(List<ResourceBean.DataBean.ListBean> beanList) {
        List<String> list = Arrays.asList("404", "refresh", "forward", "back", "close", "long-bg", "short-bg", "loading");
        Set<String> beans = new HashSet<>();
        for (ResourceBean.DataBean.ListBean bean : beanList) {
            beans.add(bean.getTitle());
        }
        if (list.size() > beans.size()) {
            return new HashSet<>(list).containsAll(beans);
        } else {
            return beans.containsAll(list);
        }
    }

    /**
     * Maps a title to its local file name. "short-bg" gives "allin_sdk_wiki_short-bg.9.png", "404"
     * gives ".html", "loading" gives ".gif", and any other title gives ".png". res must not be
     * null, because a switch on a null String throws NullPointerException.
     */
    public String getLocalFileName(String res) {
        switch (res) {
            case "short-bg":
                return "allin_sdk_wiki_" + res + ".9.png";
            case "404":
                return "allin_sdk_wiki_" + res + ".html";
            case "loading":
                return "allin_sdk_wiki_" + res + ".gif";
            default:
                return "allin_sdk_wiki_" + res + ".png";
        }
    }

    /**
     * One cache key per title. A null title yields the key text with "null" in it.
     */
    private String getMMKVMd5Key(String title) {
        return "mmkv_wiki_" + title + "_md5_key";
    }
}
