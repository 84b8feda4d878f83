package com.teltatra.sdk.allin.plugin.permission.internal.entity;

/**
 * The outcome for one permission. code is CODE_GRANTED (1) when granted, else the reason it is
 * not: denied this time, denied for good ("don't ask again", only the settings page can grant it),
 * no activity to ask from, or no permission named.
 */
public class SinglePermissionResult {

    public static final int CODE_GRANTED = 1;
    public static final int CODE_DENIED = 20070;
    public static final int CODE_PERMANENT_DENIED = 20071;
    public static final int CODE_INVALID_ACTIVITY = 20072;
    public static final int CODE_INVALID_PERMISSION = 20073;

    public int code;
    public String msg;
    public String permission;
    public boolean isGranted;
    public boolean isPermanentDenied;

    public SinglePermissionResult(int code, String msg, String permission, boolean isGranted, boolean isPermanentDenied) {
        this.code = code;
        this.msg = msg;
        this.permission = permission;
        this.isGranted = isGranted;
        this.isPermanentDenied = isPermanentDenied;
    }

    public static SinglePermissionResult granted(String permission) {
        return new SinglePermissionResult(CODE_GRANTED, "granted", permission, true, false);
    }

    public static SinglePermissionResult denied(String permission, boolean permanent) {
        return permanent
                ? new SinglePermissionResult(CODE_PERMANENT_DENIED, "permission permanently denied", permission, false, true)
                : new SinglePermissionResult(CODE_DENIED, "permission denied", permission, false, false);
    }

    @Override
    public String toString() {
        return "SinglePermissionResult{code=" + code + ", msg=" + msg + ", permission=" + permission
                + ", isGranted=" + isGranted + ", isPermanentDenied=" + isPermanentDenied + "}";
    }
}
