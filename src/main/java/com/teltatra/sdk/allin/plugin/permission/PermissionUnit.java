package com.teltatra.sdk.allin.plugin.permission;

/**
 * One runtime permission to request, with the texts the SDK's own dialogs show for it: why it is
 * needed (before the system request) and why to open the settings (after a permanent denial).
 * Either text may be empty, and then that dialog is skipped.
 */
public class PermissionUnit {

    private final String permission;
    private final String desc;
    private final String toSettingsDesc;

    public PermissionUnit(String permission, String desc, String toSettingsDesc) {
        this.permission = permission == null ? "" : permission;
        this.desc = desc == null ? "" : desc;
        this.toSettingsDesc = toSettingsDesc == null ? "" : toSettingsDesc;
    }

    public String getPermission() {
        return permission;
    }

    public String getDesc() {
        return desc;
    }

    public String getToSettingsDesc() {
        return toSettingsDesc;
    }
}
