// Stand-in for OpenIDInfo of the maker's device-fingerprint SDK (com.kwai.opensdk.secdfp, not
// published): the ids OpenIDSDK.getIds returns. Only the members OppoImpl calls.
package com.kwai.opensdk.secdfp.bean;

public class OpenIDInfo {

    /**
     * Kind of id asked of OpenIDSDK.getIds.
     */
    public static final int Type_OAID = 1;

    private final String oaid;

    public OpenIDInfo(String oaid) {
        this.oaid = oaid;
    }

    public String getOAID() {
        return oaid;
    }
}
