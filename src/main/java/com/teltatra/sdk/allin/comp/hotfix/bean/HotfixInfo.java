/*
 * Top-level description of a hotfix: one metadata file entry, per-ABI library lists, a
 * VersionCodeInfo, a list of CDN hosts and a WhitListSoInfo held as staging. Like the other beans
 * it only stores values through getters and setters; nothing here checks or links them, and unset
 * fields stay null.
 */
package com.teltatra.sdk.allin.comp.hotfix.bean;

import java.util.List;

public class HotfixInfo {
    private HotfixFileInfo metadata;
    private List<AbiSo> lib;
    private VersionCodeInfo versionCode;
    private List<String> cdnHost;
    private WhitListSoInfo staging;

    public HotfixFileInfo getMetadata() {
        return metadata;
    }

    public void setMetadata(HotfixFileInfo metadata) {
        this.metadata = metadata;
    }

    public List<AbiSo> getLib() {
        return lib;
    }

    public void setLib(List<AbiSo> lib) {
        this.lib = lib;
    }

    public VersionCodeInfo getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(VersionCodeInfo versionCode) {
        this.versionCode = versionCode;
    }

    public List<String> getCdnHost() {
        return cdnHost;
    }

    public void setCdnHost(List<String> cdnHost) {
        this.cdnHost = cdnHost;
    }

    public WhitListSoInfo getStaging() {
        return staging;
    }

    public void setStaging(WhitListSoInfo staging) {
        this.staging = staging;
    }
}
