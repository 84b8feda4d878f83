/*
 * Holds the data for one hotfix file: a path, two MD5 strings, a size and one or several CDN
 * paths. It is a plain holder with getters and setters and no checks; unset fields stay null and
 * size stays 0. HotfixInfo uses it for its metadata entry and, through AbiSo, for each library
 * entry.
 */
package com.teltatra.sdk.allin.comp.hotfix.bean;

public class HotfixFileInfo {
    private String path;
    private String originalMd5;
    private String hardenedMd5;
    private long size;
    private String cdnPath;
    private String[] cdnPaths;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }


    public String getOriginalMd5() {
        return originalMd5;
    }

    public void setOriginalMd5(String originalMd5) {
        this.originalMd5 = originalMd5;
    }

    public String getHardenedMd5() {
        return hardenedMd5;
    }

    public void setHardenedMd5(String hardenedMd5) {
        this.hardenedMd5 = hardenedMd5;
    }


    public String getCdnPath() {
        return cdnPath;
    }

    public void setCdnPath(String cdnPath) {
        this.cdnPath = cdnPath;
    }

    public String[] getCdnPaths() {
        return cdnPaths;
    }

    public void setCdnPaths(String[] cdnPaths) {
        this.cdnPaths = cdnPaths;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }
}
