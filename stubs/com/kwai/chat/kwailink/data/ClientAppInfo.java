// Stand-in for the KwaiLink long-connection client library (com.kwai.chat.kwailink), not served.
package com.kwai.chat.kwailink.data;

import com.kwai.chat.kwailink.constants.Environment;

/**
 * The app as the long link introduces it: name, version, package, device ids, release channel
 * and the server environment.
 */
public class ClientAppInfo {

    private String appName;
    private int appVersionCode;
    private String appVersionName;
    private String appPackageName;
    private String appReleaseChannel;
    private String kwaiDid;
    private String softDid;
    private String deviceId;
    private Environment klinkEnvironment = Environment.PRODUCTION;

    public Environment getKlinkEnvironment() {
        return klinkEnvironment;
    }

    public static class Builder {

        private final ClientAppInfo info = new ClientAppInfo();

        public Builder setAppName(String appName) {
            info.appName = appName;
            return this;
        }

        public Builder setAppVersionCode(int appVersionCode) {
            info.appVersionCode = appVersionCode;
            return this;
        }

        public Builder setAppVersionName(String appVersionName) {
            info.appVersionName = appVersionName;
            return this;
        }

        public Builder setAppPackageName(String appPackageName) {
            info.appPackageName = appPackageName;
            return this;
        }

        public Builder setAppReleaseChannel(String appReleaseChannel) {
            info.appReleaseChannel = appReleaseChannel;
            return this;
        }

        public Builder setKwaiDid(String kwaiDid) {
            info.kwaiDid = kwaiDid;
            return this;
        }

        public Builder setSoftDid(String softDid) {
            info.softDid = softDid;
            return this;
        }

        public Builder setDeviceId(String deviceId) {
            info.deviceId = deviceId;
            return this;
        }

        public Builder setKlinkEnvironment(Environment environment) {
            info.klinkEnvironment = environment;
            return this;
        }

        public ClientAppInfo build() {
            return info;
        }
    }
}
