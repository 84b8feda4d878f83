/*
 * Checks a CDN for native-library patches, compares them with the record of what is installed, and
 * downloads the changed files one at a time into the app's external files directory. checkUpdate
 * reads the stored record (or a bundled asset), fetches so_hotfix.json asynchronously, may switch
 * to a staging config for listed devices, and builds the update list with checkSoInfo. The caller
 * receives onUpdateDetect with the total size and must call onNext before startDownload runs;
 * startDownload then chains itself through the download callbacks and saves the online record only
 * after the last file. The stored record under one MMKV key and the directory
 * /patch/ApkLibs/<abi>/ are the shared state, and deleteLocalSo clears both.
 */
package com.teltatra.sdk.allin.comp.hotfix;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.teltatra.sdk.allin.base.allinbase.log.Flog;
import com.teltatra.sdk.allin.base.allinbase.net.KwaiHttpConfig;
import com.teltatra.sdk.allin.base.allinbase.net.KwaiOKHttpManager;
import com.teltatra.sdk.allin.base.allinbase.sourcelib.gson.Gson;
import com.teltatra.sdk.allin.base.allinbase.sourcelib.okhttp3.Call;
import com.teltatra.sdk.allin.base.allinbase.sourcelib.okhttp3.Callback;
import com.teltatra.sdk.allin.base.allinbase.sourcelib.okhttp3.OkHttpClient;
import com.teltatra.sdk.allin.base.allinbase.sourcelib.okhttp3.Request;
import com.teltatra.sdk.allin.base.allinbase.sourcelib.okhttp3.Response;
import com.teltatra.sdk.allin.base.allinbase.utils.MMKVUtils;
import com.teltatra.sdk.allin.comp.hotfix.bean.AbiSo;
import com.teltatra.sdk.allin.comp.hotfix.bean.HotfixFileInfo;
import com.teltatra.sdk.allin.comp.hotfix.bean.HotfixInfo;
import com.teltatra.sdk.allin.comp.hotfix.downloader.IKwaiFileDownloadListener;
import com.teltatra.sdk.allin.comp.hotfix.downloader.KwaiDownloadManager;
import com.teltatra.sdk.allin.core.allin.AllinHostConstant;
import com.teltatra.sdk.allin.core.allin.AllinSystemUtils;
import com.teltatra.sdk.allin.core.data.AllinDataManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AllinHotfixSoHelper {

    private static final String TAG = "AllinHotfixSoHelper";
    /**
     * Used as both the MMKV store name and the key inside it, so the whole installed-patch record
     * is one JSON string.
     */
    private static final String HOTFIX_SO_INFO_SP = "allin_hotfix_so_info";
    /**
     * Built once at class load from the device ABI, e.g. "/patch/ApkLibs/arm64-v8a/", and appended
     * to the external files directory by the download, skip-file and delete code.
     */
    private static final String HOTFIX_SO_FILE_PATH = "/patch/ApkLibs/" + Build.CPU_ABI + "/";
    private static final String HOTFIX_SO_SKIP_FILE_NAME = "force_copy_so.txt";
    private static final String BUCKET_NAME_ONLINE = "so-hotfix";
    private static final String BUCKET_NAME_STAGING = "so-hotfix-test";
    private static final String ENV_ONLINE = "online";

    private static AllinHotfixSoHelper instance;

    /**
     * Created lazily on first call and reused afterwards; startDownload's retry and onNext paths
     * go through this same instance.
     */
    public static AllinHotfixSoHelper getInstance() {
        if (instance == null) {
            instance = new AllinHotfixSoHelper();
        }
        return instance;
    }

    /**
     * Reads only the stored record, not the bundled asset, so with nothing stored this returns
     * without touching files.
     */
    public void checkLocalSoVersion(Context context) {
        // 判断mmkv中是否已经存在了so补丁文件，如果存在则判断so补丁文件是否可用
        String hotfixInfoStr = MMKVUtils.getString(HOTFIX_SO_INFO_SP, HOTFIX_SO_INFO_SP, "");
        if (TextUtils.isEmpty(hotfixInfoStr)) {
            return;
        }
        Gson gson = new Gson();
        HotfixInfo hotfixInfo = gson.fromJson(hotfixInfoStr, HotfixInfo.class);
        // Only an upper bound is checked here: a record whose max is 120 on an app with version
        // code 121 triggers deletion, while a missing versionCode keeps the patch.
        if (hotfixInfo.getVersionCode() != null && hotfixInfo.getVersionCode().getMax() < AllinSystemUtils.getVersionCode()) {
            // 本地保存的so补丁文件已不适配当前版本，删除后重新拉取新补丁
            deleteLocalSo(context);
        }
    }

    /**
     * Every exit path reaches the listener exactly once through onComplete, onUpdateDetect or,
     * later, the download callbacks, so callers can block their startup flow on it.
     */
    public void checkUpdate(Context context, SoUpdateListener soUpdateListener) {
        Flog.d(TAG, "check");
        // 获取so补丁的cdn地址
        String soCdnPath = getSoCdnHost();
        if (TextUtils.isEmpty(soCdnPath)) {
            soUpdateListener.onComplete();
            return;
        }
        // 去除后缀的'/'，用于拼接最终cdn路径
        while (soCdnPath.endsWith("/")) {
            soCdnPath = soCdnPath.substring(0, soCdnPath.length() - 1);
        }
        String soLocalInfo = MMKVUtils.getString(HOTFIX_SO_INFO_SP, HOTFIX_SO_INFO_SP, "");
        try {
            // With no stored record the bundled asset serves as the baseline; a read failure is
            // only logged and leaves the string empty, which ends in onComplete below.
            if (TextUtils.isEmpty(soLocalInfo)) {
                soLocalInfo = loadJSONFromAsset(context, "allin_sdk_so_info.json");
            }

        } catch (Exception e) {
            Flog.d(TAG, "parse so info err: " + e.getMessage());
        }
        Flog.d(TAG, "local soInfo: " + soLocalInfo);
        if (!TextUtils.isEmpty(soLocalInfo)) {
            Gson gson = new Gson();
            HotfixInfo localSoInfo = gson.fromJson(soLocalInfo, HotfixInfo.class);
            getSoInfoByCdn(soCdnPath, context, localSoInfo, soUpdateListener);
        } else {
            // so热更已完成，继续执行游戏
            soUpdateListener.onComplete();
        }
    }

    /**
     * Fetches the per-app, per-channel config at host/bucket/appId/channel/so_hotfix.json; the
     * callbacks run on the HTTP client's worker thread, so the listener is invoked off the
     * caller's thread.
     */
    private void getSoInfoByCdn(String soCdnPath, Context context, HotfixInfo localSoInfo, SoUpdateListener soUpdateListener) {
        Flog.d(TAG, "getSoInfoByCdn");
        String soInfoUrl = String.format("%s/%s/%s/%s/so_hotfix.json", soCdnPath, getBucketName(), AllinDataManager.getInstance().getAppId(), AllinDataManager.getInstance().getChannel());

        // download config
        final KwaiHttpConfig.Builder builder = new KwaiHttpConfig.Builder();
        // Read, connect and whole-call timeouts are each set to 3, keeping the check short when
        // the CDN is unreachable.
        builder.setReadTimeOut(3);
        builder.setConnectTimeOut(3);
        builder.setCallTimeout(3);

        final KwaiHttpConfig config = builder.build();
        OkHttpClient okHttpClient = KwaiOKHttpManager.ins().createOKHttpClient(config, Collections.emptyMap());
        try {
            Call call = okHttpClient.newCall(new Request.Builder().url(soInfoUrl).build());
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Flog.d(TAG, "getSoInfo: onFailure: " + e.getMessage());
                    // so热更已完成，继续执行游戏
                    soUpdateListener.onComplete();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (response.isSuccessful()) {
                        String onlineSoInfoStr = response.body().string();
                        try {
                            Flog.d(TAG, "getSoInfo onResponse: " + onlineSoInfoStr);
                            // An empty body or "{}" means nothing is configured server-side, so
                            // any installed patch is removed before completing.
                            if (TextUtils.isEmpty(onlineSoInfoStr) || "{}".equals(onlineSoInfoStr)) {
                                // 服务端未配置补丁则及时删除本地补丁文件
                                deleteLocalSo(context);
                                // so热更已完成，继续执行游戏
                                soUpdateListener.onComplete();
                            } else {
                                Gson gson = new Gson();
                                HotfixInfo onlineSoInfo = gson.fromJson(onlineSoInfoStr, HotfixInfo.class);
                                Flog.d(TAG, "deviceId = " + AllinSystemUtils.getDeviceID());
                                // 设备ID在白名单中时改用白名单配置
                                if (onlineSoInfo.getStaging() != null
                                        && !onlineSoInfo.getStaging().getDeviceId().isEmpty()
                                        && onlineSoInfo.getStaging().getDeviceId().contains(AllinSystemUtils.getDeviceID())) {
                                    getWhiteListSoInfoByCdn(onlineSoInfo.getStaging().getPath(), context, localSoInfo, soUpdateListener);
                                    return;
                                }
                                List<HotfixFileInfo> updateInfo = checkSoInfo(onlineSoInfo, localSoInfo, context);
                                // 无需更新
                                if (updateInfo.isEmpty()) {
                                    // so热更已完成，继续执行游戏
                                    soUpdateListener.onComplete();
                                    return;
                                }
                                // Nothing downloads until the listener calls onNext, letting the
                                // caller show the size, e.g. "3.00M", and ask before starting.
                                soUpdateListener.onUpdateDetect(getDownloadSize(updateInfo), new UpdateNextListener() {
                                    @Override
                                    public void onNext() {
                                        AllinHotfixSoHelper.getInstance().startDownload(context, onlineSoInfo, updateInfo, 0, soUpdateListener);
                                    }
                                });
                            }
                        } catch (Exception e) {
                            Flog.d(TAG, "getSoInfo failed: " + e.getMessage());
                            // so热更已完成，继续执行游戏
                            soUpdateListener.onComplete();
                        }
                    } else {
                        Flog.d(TAG, "getSoInfo: onFailure: " + response.toString());
                        // The body is not read on this path, so the response is closed explicitly
                        // to release the connection.
                        response.close();
                        // so热更已完成，继续执行游戏
                        soUpdateListener.onComplete();
                    }
                }
            });
        } catch (Exception e) {
            Flog.d(TAG, "getSoInfo: onFailure: " + e.getMessage());
            // so热更已完成，继续执行游戏
            soUpdateListener.onComplete();
        }
    }

    /**
     * Same flow as the normal config fetch but without a further whitelist check, so a staging
     * config cannot redirect again.
     */
    private void getWhiteListSoInfoByCdn(String url, Context context, HotfixInfo localSoInfo, SoUpdateListener soUpdateListener) {
        Flog.d(TAG, "getWhiteListSoInfoByCdn");
        final KwaiHttpConfig.Builder builder = new KwaiHttpConfig.Builder();
        builder.setReadTimeOut(3);
        builder.setConnectTimeOut(3);
        builder.setCallTimeout(3);
        final KwaiHttpConfig config = builder.build();
        OkHttpClient okHttpClient = KwaiOKHttpManager.ins().createOKHttpClient(config, Collections.emptyMap());
        try {
            Call call = okHttpClient.newCall(new Request.Builder().url(url).build());
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Flog.d(TAG, "getWhiteListSoInfo: onFailure: " + e.getMessage());
                    soUpdateListener.onComplete();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (response.isSuccessful()) {
                        String onlineSoInfoStr = response.body().string();
                        try {
                            Flog.d(TAG, "getWhiteListSoInfo onResponse: " + onlineSoInfoStr);
                            if (TextUtils.isEmpty(onlineSoInfoStr) || "{}".equals(onlineSoInfoStr)) {
                                // 服务端未配置补丁则及时删除本地补丁文件
                                deleteLocalSo(context);
                                // so热更已完成，继续执行游戏
                                soUpdateListener.onComplete();
                            } else {
                                Gson gson = new Gson();
                                HotfixInfo onlineSoInfo = gson.fromJson(onlineSoInfoStr, HotfixInfo.class);

                                // The staging config is compared with the same local record, so
                                // installing it overwrites the stored record just like a normal
                                // update.
                                List<HotfixFileInfo> updateInfo = checkSoInfo(onlineSoInfo, localSoInfo, context);
                                if (updateInfo.isEmpty()) {
                                    // so热更已完成，继续执行游戏
                                    soUpdateListener.onComplete();
                                    return;
                                }
                                soUpdateListener.onUpdateDetect(getDownloadSize(updateInfo), new UpdateNextListener() {
                                    @Override
                                    public void onNext() {
                                        startDownload(context, onlineSoInfo, updateInfo, 0, soUpdateListener);
                                    }
                                });
                            }
                        } catch (Exception e) {
                            Flog.d(TAG, "getWhiteListSoInfo failed: " + e.getMessage());
                            soUpdateListener.onComplete();
                        }
                    } else {
                        Flog.d(TAG, "getWhiteListSoInfo failed: " + response.toString());
                        response.close();
                        soUpdateListener.onComplete();
                    }
                }
            });
        } catch (Exception e) {
            Flog.d(TAG, "getWhiteListSoInfo failed: " + e.getMessage());
            soUpdateListener.onComplete();
        }
    }

    private String getSoCdnHost() {
        // The CDN host comes from the SDK properties under "mino_host"; an empty value disables
        // the whole check in checkUpdate.
        return AllinDataManager.getInstance().getPropertiesByKey("mino_host", "");
    }

    private String getBucketName() {
        // Any environment other than exactly "online" uses the test bucket.
        return ENV_ONLINE.equals(AllinHostConstant.getINS().getCurrentEnv()) ? BUCKET_NAME_ONLINE : BUCKET_NAME_STAGING;
    }

    /**
     * Sums file sizes in bytes and converts to MiB with two decimals, e.g. 3,145,728 bytes gives
     * "3.00M"; formatting uses the default locale, so the separator can differ.
     */
    private String getDownloadSize(List<HotfixFileInfo> updateInfo) {
        long fileSize = 0;
        for (HotfixFileInfo fileInfo : updateInfo) {
            fileSize += fileInfo.getSize();
        }
        return String.format("%.2f", (double) fileSize / 1024 / 1024) + "M";
    }

    /**
     * Downloads downloadArr[curIndex] and, on success, calls itself with curIndex + 1, so files
     * are fetched strictly in list order with metadata first when present.
     */
    public void startDownload(Context context, HotfixInfo resultProto, List<HotfixFileInfo> downloadArr, int curIndex, SoUpdateListener soUpdateListener) {
        // An index outside the list returns silently without calling the listener.
        if (curIndex < 0 || curIndex > downloadArr.size() - 1) return;
        File sdcardDir_public = context.getExternalFilesDir(null);
        if (sdcardDir_public == null) {
            // No retry continuation is given here, since retrying cannot succeed without external
            // storage.
            soUpdateListener.error(-10028, "", null);
            return;
        }
        // Keeps only the last path segment, e.g. "lib/arm64-v8a/libfoo.so" becomes "libfoo.so", so
        // every file lands flat in the ABI directory.
        String fileName = downloadArr.get(curIndex).getPath().substring(downloadArr.get(curIndex).getPath().lastIndexOf('/') + 1);
        String filePath = sdcardDir_public.getAbsolutePath() + HOTFIX_SO_FILE_PATH + fileName;
        long preDownloadSize = 0;
        long totalSize = 0;
        // Progress is reported against the whole batch: with sizes 100, 200 and 300 and curIndex
        // 2, the earlier files add up to 300 and the total is 600.
        for (int i = 0; i < downloadArr.size(); i++) {
            totalSize += downloadArr.get(i).getSize();
            if (i < curIndex) {
                preDownloadSize += downloadArr.get(i).getSize();
            }
        }
        final long finalPreDownloadSize = preDownloadSize;
        final long finalTotalSize = totalSize;
        Flog.d(TAG, "startDownload: " + filePath);
        // Each file is fetched from its list of CDN URLs and checked against its hardened MD5 by
        // the download manager.
        KwaiDownloadManager.getInstance().start(downloadArr.get(curIndex).getCdnPaths(), filePath, downloadArr.get(curIndex).getHardenedMd5(), new IKwaiFileDownloadListener() {
            @Override
            public void paused(long totalDownload, long fileLength) {
            }

            @Override
            public void completed(String filePath) {
                // A zip is unpacked into assets/bin/Data beside the download and the archive is
                // then deleted; the unzip's own failure is reported as -1.
                if (fileName.endsWith(".zip")) {
                    try {
                        File file = new File(filePath);
                        String parentPath = file.getParentFile().getAbsolutePath();
                        File target = new File(parentPath + "/assets/bin/Data");
                        if (!target.exists()) {
                            target.mkdirs();
                        }
                        SoFileUtil.unzip(file, target);
                        file.delete();
                    } catch (Exception e) {
                        Flog.d(TAG, "unzip error: " + e.getMessage());
                        soUpdateListener.error(-1, e.getMessage(), new UpdateNextListener() {
                            @Override
                            public void onNext() {
                                // The retry repeats the same index, downloading the archive again
                                // rather than reusing it.
                                startDownload(context, resultProto, downloadArr, curIndex, soUpdateListener);
                            }
                        });
                        return;
                    }
                }
                // 判断是否下载完毕(直接查看当前download的数量对比)
                if (curIndex == downloadArr.size() - 1) {
                    // 全部下载完成
                    soUpdateListener.onComplete();
                    // generate skip file
                    generateSkipFile(context);
                    // 下载完成后写入本地保存
                    Gson gson = new Gson();
                    // Stores the online config including the cdnPaths set by checkSoInfo, making
                    // it the local baseline for the next comparison.
                    MMKVUtils.saveString(HOTFIX_SO_INFO_SP, HOTFIX_SO_INFO_SP, gson.toJson(resultProto));
                } else {
                    // 递归下载
                    startDownload(context, resultProto, downloadArr, curIndex + 1, soUpdateListener);
                }
            }

            @Override
            public void progress(long total, long sum, long filePosition) {
                // The first argument is offset by the bytes of the files already done so the count
                // grows across the whole batch.
                soUpdateListener.onProgress(finalPreDownloadSize + total, finalTotalSize, filePosition);
            }

            @Override
            public void error(int errCode, String msg) {
                Flog.d(TAG, String.format("download err, filename: %s, code: %d, msg: %s", fileName, errCode, msg));
                soUpdateListener.error(errCode, msg, new UpdateNextListener() {
                    @Override
                    public void onNext() {
                        // Retrying restarts the failed file at the same index; files already
                        // finished are not fetched again.
                        startDownload(context, resultProto, downloadArr, curIndex, soUpdateListener);
                    }
                });
            }
        });
    }

    /**
     * Lines are joined without newlines, which is harmless for JSON but would alter multi-line
     * string values.
     */
    private String loadJSONFromAsset(Context context, String so_info_json) throws IOException {
        InputStream is = context.getAssets().open(so_info_json);
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder jsonStringBuilder = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            jsonStringBuilder.append(line);
        }
        reader.close();
        return jsonStringBuilder.toString();
    }

    /**
     * Returns the files to download, metadata first, each with its full CDN URL list filled in; an
     * empty list means nothing to do.
     */
    private List<HotfixFileInfo> checkSoInfo(HotfixInfo onlineSoInfo, HotfixInfo localSoInfo, Context context) {
        Flog.d(TAG, "start check, cpu = " + Build.CPU_ABI);
        List<HotfixFileInfo> updateInfo = new ArrayList<>();
        String abi = Build.CPU_ABI;
        int versionCode = AllinSystemUtils.getVersionCode();
        // 判断用户当前游戏版本是否适配
        if (onlineSoInfo.getVersionCode() != null) {
            // The range is inclusive: with min 100 and max 120, versions 100 to 120 pass, while 99
            // or 121 removes the local patch and returns an empty list.
            if (versionCode < onlineSoInfo.getVersionCode().getMin() || versionCode > onlineSoInfo.getVersionCode().getMax()) {
                // 版本不适配则及时删除本地补丁文件
                Flog.d(TAG, "version invalid");
                deleteLocalSo(context);
                return updateInfo;
            }
        }

        // Metadata is compared only by original MD5, so a change to its other fields alone does
        // not trigger a download.
        if (!onlineSoInfo.getMetadata().getOriginalMd5().equals(localSoInfo.getMetadata().getOriginalMd5())) {
            // metadata与本地不一致，加入更新列表
            List<String> cdnPaths = new ArrayList<>();
            for (String cdnHost : onlineSoInfo.getCdnHost()) {
                // URLs are formed by plain concatenation, so host and path must already supply the
                // separating slash between them.
                cdnPaths.add(cdnHost + onlineSoInfo.getMetadata().getCdnPath());
            }
            onlineSoInfo.getMetadata().setCdnPaths(cdnPaths.toArray(new String[0]));
            updateInfo.add(onlineSoInfo.getMetadata());
            Flog.d(TAG, "add metadata, cdnPaths: " + cdnPaths);
        }

        List<HotfixFileInfo> onlineSoFileInfo = new ArrayList<>();
        // An exact ABI match wins and stops the loop; otherwise the arm64-v8a entry is kept as
        // fallback, and with neither the list stays empty so no libraries are updated.
        for (AbiSo abiSo : onlineSoInfo.getLib()) {
            if (abiSo.getAbi().equals(abi)) {
                onlineSoFileInfo = abiSo.getSo();
                break;
            } else if ("arm64-v8a".equals(abiSo.getAbi())) {
                // 没有当前abi时回退到arm64-v8a
                onlineSoFileInfo = abiSo.getSo();
            }
        }

        List<HotfixFileInfo> localSoFileInfo = new ArrayList<>();
        // Uses the same selection as for the online list, so both sides are compared for the same
        // ABI.
        for (AbiSo abiSo : localSoInfo.getLib()) {
            if (abiSo.getAbi().equals(abi)) {
                localSoFileInfo = abiSo.getSo();
                break;
            } else if ("arm64-v8a".equals(abiSo.getAbi())) {
                // 没有当前abi时回退到arm64-v8a
                localSoFileInfo = abiSo.getSo();
            }
        }

        // Only files present online are considered; a file dropped online but still in the local
        // record is neither downloaded nor removed here.
        for (HotfixFileInfo hotfixFileInfo : onlineSoFileInfo) {
            if (needUpdate(hotfixFileInfo, localSoFileInfo)) {
                List<String> cdnPaths = new ArrayList<>();
                for (String cdnHost : onlineSoInfo.getCdnHost()) {
                    cdnPaths.add(cdnHost + hotfixFileInfo.getCdnPath());
                }
                hotfixFileInfo.setCdnPaths(cdnPaths.toArray(new String[0]));
                updateInfo.add(hotfixFileInfo);
                Flog.d(TAG, "add so: " + hotfixFileInfo.getPath() + ", cdnPaths: " + cdnPaths);
            }
        }
        return updateInfo;
    }

    /**
     * Files are matched by path; the first local entry with that path decides, and an update is
     * needed when its original MD5 differs or when no local entry has the path.
     */
    private boolean needUpdate(HotfixFileInfo newSo, List<HotfixFileInfo> localSoFileInfo) {
        for (HotfixFileInfo info : localSoFileInfo) {
            if (info.getPath().equals(newSo.getPath())) {
                return !info.getOriginalMd5().equals(newSo.getOriginalMd5());
            }
        }
        return true;
    }

    /**
     * The marker file is created only if the ABI directory already exists; the directory itself is
     * never created here, and any failure is only printed.
     */
    private void generateSkipFile(Context context) {
        try {
            File sdcardDir_public = context.getExternalFilesDir(null);
            File appDir = new File(sdcardDir_public.getAbsolutePath() + HOTFIX_SO_FILE_PATH);
            if (appDir.exists()) {
                File file = new File(appDir, HOTFIX_SO_SKIP_FILE_NAME);
                if (!file.exists()) {
                    file.createNewFile();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The stored record is cleared only when the directory exists, so a record without files on
     * disk stays in MMKV.
     */
    private void deleteLocalSo(Context context) {
        try {
            File sdcardDir_public = context.getExternalFilesDir(null);
            File appDir = new File(sdcardDir_public.getAbsolutePath() + HOTFIX_SO_FILE_PATH);
            if (appDir.exists()) {
                boolean deleteSuccess = SoFileUtil.deleteDirectory(appDir);
                Flog.d(TAG, "delete result = " + deleteSuccess);
                MMKVUtils.saveString(HOTFIX_SO_INFO_SP, HOTFIX_SO_INFO_SP, "");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
