package com.teltatra.sdk.allin.comp.hotfix.bean;

import java.util.Collections;
import java.util.List;

/**
 * Staging entry of the update description: devices on the white list read the update description
 * at path instead of the public one.
 */
public class WhitListSoInfo {
    private List<String> deviceId;
    private String path;

    /**
     * Never null: a staging entry without devices lists none.
     */
    public List<String> getDeviceId() {
        return deviceId == null ? Collections.<String>emptyList() : deviceId;
    }

    public String getPath() {
        return path;
    }
}
