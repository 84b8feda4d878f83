/*
 * Pairs an ABI name with the list of HotfixFileInfo entries for that ABI; a plain holder with no
 * validation.
 */
package com.teltatra.sdk.allin.comp.hotfix.bean;

import java.util.List;

public class AbiSo {
    private String abi;
    List<HotfixFileInfo> so;

    public String getAbi() {
        return abi;
    }

    public void setAbi(String abi) {
        this.abi = abi;
    }

    public List<HotfixFileInfo> getSo() {
        return so;
    }

    public void setSo(List<HotfixFileInfo> so) {
        this.so = so;
    }
}
