/*
 * Keeps patch files on disk under the app's files directory, in a folder per version code with
 * three slot folders: active, backup and download. Each slot holds at most one file with a fixed
 * name. Downloads go over the shared OkHttp client into the download slot and are checked against
 * the expected MD5 before the listener hears of success. Promotion moves the active file to backup
 * and the new file to active. The root path is set by `init` or, if that was skipped, worked out
 * lazily from the base manager's context.
 */
package com.teltatra.sdk.allin.hotfix;

import android.content.Context;
import android.text.TextUtils;

import com.teltatra.sdk.allin.base.allinbase.log.Flog;
import com.teltatra.sdk.allin.base.allinbase.net.KwaiOKHttpManager;
import com.teltatra.sdk.allin.base.allinbase.sourcelib.okhttp3.Call;
import com.teltatra.sdk.allin.base.allinbase.sourcelib.okhttp3.Callback;
import com.teltatra.sdk.allin.base.allinbase.sourcelib.okhttp3.Request;
import com.teltatra.sdk.allin.base.allinbase.sourcelib.okhttp3.Response;
import com.teltatra.sdk.allin.base.allinbase.utils.ApkUtil;
import com.teltatra.sdk.allin.core.allin.AllinBaseManager;
import com.teltatra.sdk.allin.hotfix.listener.DownloadPatchListener;
import com.teltatra.sdk.allin.tinker.loader.shareutil.SharePatchFileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 热更新补丁包管理器
 */
public class TinkerPatchManager {
    private static final String TAG = "TinkerPatchManager";
    /**
     * The root folder name; the version code becomes a subfolder, so each app version gets its own
     * patch tree.
     */
    private static final String PATCH_PATH_DIR = "allin_hotfix";
    /**
     * Every slot uses this one file name, which is why saving or moving into a slot first deletes
     * the file already there.
     */
    private static final String PATCH_NAME = "allin_hotfix_patch.apk";
    private String mHotfixRootPath; // 补丁包的跟目录路径

    /**
     * The instance is created lazily and made thread-safe by class initialisation.
     */
    private static class SingletonHolder {
        private static final TinkerPatchManager INSTANCE = new TinkerPatchManager();
    }

    /**
     * 获取单例
     */
    public static TinkerPatchManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private TinkerPatchManager() {
    }

    /**
     * 初始化补丁包根目录并提前创建目录
     *
     * @param context 上下文
     */
    public void init(Context context) {
        if (context != null) {
            // Example: version code 42 gives `<filesDir>/allin_hotfix/42`, so patches saved under
            // an older app version are no longer looked up after an upgrade.
            int versionCode = ApkUtil.getPackageVersionCode(context);
            mHotfixRootPath = context.getFilesDir().getAbsolutePath()
                    + File.separator
                    + PATCH_PATH_DIR
                    + File.separator
                    + versionCode;
            // 先创建一下对应的文件夹
            File dir = new File(mHotfixRootPath);
            // A null context leaves the root unset, and `getHotfixRootDirPath` then fills it in on
            // first use.
            if (!dir.exists()) {
                dir.mkdirs();
            }
        }
    }

    /**
     * 下载补丁包，下载完成后，校验MD5，成功则回调文件，失败则删除文件并回调失败
     *
     * @param url 下载链接
     * @param md5 文件MD5
     */
    public void downloadPatch(String url, final String md5, DownloadPatchListener listener) {
        // The outer try only covers building and queueing the call, for example a URL the request
        // builder rejects. Errors during the transfer arrive through the callback.
        try {
            KwaiOKHttpManager.ins().getDefaultOKHttpClient()
                    .newCall(new Request.Builder().url(url).build())
                    .enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            Flog.e(TAG, "downloadPatch onFailure: ", e);
                            listener.onFailure(e);
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            // The body is closed before returning so the connection is released. A
                            // non-2xx code becomes an IOException for the listener.
                            if (!response.isSuccessful()) {
                                Flog.d(TAG, "Response error, code: " + response.code());
                                response.body().close();
                                listener.onFailure(new IOException("HTTP error code: " + response.code()));
                                return;
                            }
                            // Writes straight into the download slot, so an earlier download there
                            // is lost even if this one then fails.
                            File currentFile = new File(getDownloadPatchDirPath(), PATCH_NAME);
                            // 先删除老文件，然后直接覆盖
                            if (currentFile.exists()) {
                                currentFile.delete();
                            }

                            // Try-with-resources closes both the network stream and the file,
                            // including when the MD5 check fails part way through.
                            try (InputStream in = response.body().byteStream();
                                 FileOutputStream out = new FileOutputStream(currentFile)) {

                                // Copies in 8 KiB chunks, so memory use does not grow with patch
                                // size.
                                byte[] buffer = new byte[8192];
                                int bytesRead;
                                while ((bytesRead = in.read(buffer)) != -1) {
                                    out.write(buffer, 0, bytesRead);
                                }
                                out.flush();

                                // The MD5 is computed after the flush, so it covers the whole
                                // written file. A mismatch deletes the file, leaving the download
                                // slot empty.
                                String saveFileMd5 = SharePatchFileUtil.getMD5(currentFile);
                                if (!saveFileMd5.equals(md5)) {
                                    Flog.i(TAG, "patch file MD5 mismatch. Deleting file.");
                                    currentFile.delete();
                                    listener.onFailure(new IOException("patch file MD5 checksum failed"));
                                    return;
                                }

                                listener.onSuccess(currentFile);
                            } catch (Exception e) {
                                Flog.e(TAG, "File writing failed: " + e.getMessage(), e);
                                listener.onFailure(e);
                            }
                        }
                    });
        } catch (Exception e) {
            // The same listener gets failures from both the enqueue step and the transfer, so the
            // caller sees one failure path.
            Flog.e(TAG, "downloadPatch exception: ", e);
            listener.onFailure(e);
        }
    }

    /**
     * 把原来的active补丁包移动到backup中，新的补丁包移动到active中
     *
     * @param file 补丁包文件
     */
    public void movePatchToActive(File file) {
        // Moving the current active file first means the previous patch survives as the backup for
        // rollback, and any older backup is overwritten.
        File activePatchFile = getPatchFile("active");
        if (activePatchFile != null && activePatchFile.exists()) {
            Flog.d(TAG, " start move active patch file to backup");
            // 原来的active补丁包移动到backup中
            moveFile(activePatchFile, getBackupPatchDirPath());
        }
        // 新补丁包移动到active中
        moveFile(file, getActivePatchDirPath());
    }

    /**
     * 移动文件到目标路径
     *
     * @param sourceFile        源
     * @param destParentDirPath 目标路径
     */
    private void moveFile(File sourceFile, String destParentDirPath) {
        // A missing source is only logged, so promoting a patch that is already gone does nothing.
        if (sourceFile == null || !sourceFile.exists()) {
            Flog.w(TAG, "source file not exist");
            return;
        }

        // 确保目标父目录存在
        File destParentDir = null;
        if (destParentDirPath != null) {
            destParentDir = new File(destParentDirPath);
            // Stops if the target path is a regular file rather than a folder.
            if (destParentDir.exists() && !destParentDir.isDirectory()) {
                Flog.w(TAG, "Destination exists but is a file: " + destParentDir.getAbsolutePath());
                return;
            }

            if (!destParentDir.exists()) {
                destParentDir.mkdirs();
            }
        } else {
            Flog.w(TAG, "Destination parent directory is null.");
            return;
        }

        // 构建完整路径
        File destFile = new File(destParentDirPath, PATCH_NAME);
        // 如果目标文件已存在，先删除
        if (destFile.exists()) {
            // If the old file cannot be deleted the move is abandoned and the source stays where
            // it was.
            if (!destFile.delete()) {
                Flog.w(TAG, "Failed to delete existing destination file: " + destFile.getAbsolutePath());
                return;
            }
        }

        // 移动文件
        if (sourceFile.renameTo(destFile)) {
            // A failed rename is only logged and the caller is not told, so the source file may
            // still be in its old slot.
            Flog.d(TAG, "File moved successfully: " + sourceFile.getAbsolutePath() + " -> " + destFile.getAbsolutePath());
        } else {
            Flog.d(TAG, "Failed to move file: " + sourceFile.getAbsolutePath() + " -> " + destFile.getAbsolutePath());
        }
    }

    /**
     * 类型对应的补丁包文件的md5
     *
     * @param type 补丁包类型，可选值为active,backup,download
     * @return 补丁包文件的md5
     */
    public String getPatchMd5(String type) {
        // `getPatchFile` returns null for a missing slot, so absence shows up as an empty string
        // rather than null.
        File patchFile = getPatchFile(type);
        if (patchFile != null) {
            return SharePatchFileUtil.getMD5(patchFile);
        }
        // Callers compare these strings with `equals`, so an empty string here keeps a missing
        // slot from matching a real server MD5.
        return "";
    }

    /**
     * 类型对应的补丁包文件文件
     *
     * @param type 补丁包类型，可选值为active,backup,download
     * @return 补丁包文件
     */
    public File getPatchFile(String type) {
        // Looking up a file also creates its slot folder through `getPatchParentDirPath`, so even
        // read-only checks create directories.
        File file = new File(getPatchParentDirPath(type), PATCH_NAME);
        return file.exists() ? file : null;
    }

    /**
     * 清除类型对应的补丁包文件
     *
     * @param type 补丁包类型，可选值为active,backup,download
     */
    public void cleanPatch(String type) {
        // 直接删除目录下所有文件
        SharePatchFileUtil.deleteDir(getPatchParentDirPath(type));
    }

    /**
     * 类型对应的补丁包路径
     *
     * @param type 补丁包类型，可选值为active,backup,download
     * @return 补丁包路径
     */
    public String getPatchParentDirPath(String type) {
        // The type string is used directly as the folder name under the version root; the slots
        // this class itself uses are active, backup and download.
        File file = new File(getHotfixRootDirPath(), type);
        if (!file.exists()) {
            file.mkdirs();
        }
        return file.getAbsolutePath();
    }

    /**
     * 下载补丁包路径
     *
     * @return 下载补丁包路径
     */
    public String getDownloadPatchDirPath() {
        return getPatchParentDirPath("download");
    }

    /**
     * 激活补丁包路径
     *
     * @return 激活补丁包路径
     */
    public String getActivePatchDirPath() {
        return getPatchParentDirPath("active");
    }

    /**
     * 备份补丁包路径
     *
     * @return 备份补丁包路径
     */
    public String getBackupPatchDirPath() {
        return getPatchParentDirPath("backup");
    }

    /**
     * 获取补丁包的根目录路径
     *
     * @return 补丁包的根目录路径
     */
    private String getHotfixRootDirPath() {
        // The lazy fallback repeats `init`'s path rule but does not create the folder; the slot
        // lookup creates it with `mkdirs`.
        if (TextUtils.isEmpty(mHotfixRootPath)) {
            Context currentContext = AllinBaseManager.getInstance().getContext();
            int versionCode = ApkUtil.getPackageVersionCode(currentContext);
            mHotfixRootPath = currentContext.getFilesDir().getAbsolutePath()
                    + File.separator
                    + PATCH_PATH_DIR
                    + File.separator
                    + versionCode;
        }
        return mHotfixRootPath;
    }
}
