package com.teltatra.sdk.allin.plugin.permission;

import android.app.Activity;
import android.text.TextUtils;

import com.teltatra.sdk.allin.base.allinbase.log.Flog;
import com.teltatra.sdk.allin.plugin.permission.callback.OnRequestPermissionCallback;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * What to request and how: the activity asking, the permissions (given one by one or as the
 * game's "permissions" list), whether the SDK shows its own explanation dialogs (default yes), and
 * the callback.
 */
public class RequestParams {

    private static final String TAG = "RequestParams";

    private final Activity activity;
    private final List<PermissionUnit> permissionUnits = new ArrayList<>();
    private boolean useSdkDialog = true;
    private OnRequestPermissionCallback requestPermissionCallback;

    public RequestParams(Activity activity) {
        this.activity = activity;
    }

    public RequestParams useSdkDialog(boolean useSdkDialog) {
        this.useSdkDialog = useSdkDialog;
        return this;
    }

    /**
     * Adds the permissions under the game's key "permissions": a list, an array, a JSON array or a
     * single name. They get no dialog texts.
     */
    public RequestParams setExtraParams(Map<String, Object> params) {
        if (params == null) {
            return this;
        }
        Object value = params.get("permissions");
        List<String> names = new ArrayList<>();
        if (value instanceof Collection) {
            for (Object item : (Collection<?>) value) {
                if (item != null) {
                    names.add(String.valueOf(item));
                }
            }
        } else if (value instanceof Object[]) {
            for (Object item : (Object[]) value) {
                if (item != null) {
                    names.add(String.valueOf(item));
                }
            }
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) {
                String item = array.optString(i, "");
                names.add(item);
            }
        } else if (value instanceof String) {
            names.add((String) value);
        } else if (value != null) {
            Flog.w(TAG, "unknown permissions value: " + value);
        }
        for (String name : names) {
            permission(new PermissionUnit(name, "", ""));
        }
        return this;
    }

    /**
     * Adds one permission; a permission already added is not added again.
     */
    public RequestParams permission(PermissionUnit unit) {
        if (unit == null) {
            return this;
        }
        for (PermissionUnit added : permissionUnits) {
            if (!TextUtils.isEmpty(added.getPermission()) && added.getPermission().equals(unit.getPermission())) {
                return this;
            }
        }
        permissionUnits.add(unit);
        return this;
    }

    public RequestParams setRequestPermissionCallback(OnRequestPermissionCallback callback) {
        this.requestPermissionCallback = callback;
        return this;
    }

    public Activity getActivity() {
        return activity;
    }

    public List<PermissionUnit> getPermissionUnits() {
        return new ArrayList<>(permissionUnits);
    }

    public boolean isUseSdkDialog() {
        return useSdkDialog;
    }

    public OnRequestPermissionCallback getRequestPermissionCallback() {
        return requestPermissionCallback;
    }
}
