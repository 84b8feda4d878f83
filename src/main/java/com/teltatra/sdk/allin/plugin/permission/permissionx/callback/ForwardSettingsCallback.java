package com.teltatra.sdk.allin.plugin.permission.permissionx.callback;

import java.util.List;

/**
 * Called when the user comes back from the app's settings page, with the watched permissions
 * split into those granted now and those still denied.
 */
public interface ForwardSettingsCallback {

    void onResult(List<String> allGrantedPermissions, List<String> deniedPermissions);
}
