package com.teltatra.sdk.allin.internaltools.upgrade.download;

/**
 * The steps of the in-app APK upgrade, from UpdateManager to its UI.
 */
public interface AllInApkUpgradeListener {

    /**
     * The installed version is current.
     */
    void onWithoutForceUpgrade();

    /**
     * A newer release is there and not downloaded yet.
     */
    void onApkNeedDownload(VersionInfo versionInfo);

    /**
     * The APK is downloaded and checked.
     */
    void onApkDownloadComplete(VersionInfo versionInfo);

    void onDownloadWaiting();

    /**
     * @param progress 0..100
     */
    void onDownloadProgress(int progress);

    void onDownloadFaild();

    /**
     * A forced update cannot go on because the store could not be reached.
     */
    void onForceUpgradeFailNoStorePermission(VersionInfo versionInfo);
}
