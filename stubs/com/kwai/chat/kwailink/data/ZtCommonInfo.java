// Stand-in for the KwaiLink long-connection client library (com.kwai.chat.kwailink), not served.
package com.kwai.chat.kwailink.data;

/**
 * The common parameters the long link sends with its requests: product, platform, user, app
 * version, location, device, network, system, channel, language and country.
 */
public class ZtCommonInfo {

    private String kpn;
    private String kpf;
    private long uid;
    private String appVer;
    private String lat;
    private String lon;
    private String mod;
    private String net;
    private String sys;
    private String c;
    private String language;
    private String countryCode;

    public void setKpn(String kpn) {
        this.kpn = kpn;
    }

    public void setKpf(String kpf) {
        this.kpf = kpf;
    }

    public void setUid(long uid) {
        this.uid = uid;
    }

    public void setAppVer(String appVer) {
        this.appVer = appVer;
    }

    public void setLat(String lat) {
        this.lat = lat;
    }

    public void setLon(String lon) {
        this.lon = lon;
    }

    public void setMod(String mod) {
        this.mod = mod;
    }

    public void setNet(String net) {
        this.net = net;
    }

    public void setSys(String sys) {
        this.sys = sys;
    }

    public void setC(String c) {
        this.c = c;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }
}
