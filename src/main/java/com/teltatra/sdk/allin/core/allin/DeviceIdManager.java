/*
 * Hands out device identifiers from one lazily created singleton. The device id and random id are
 * read from the key-value store and are generated and saved only when missing, so later calls
 * return the same value. The OAID values come from SharedDataManager, the AF and GA ids live only
 * in this object's fields, and the IMEI is read from the telephony service behind consent and
 * permission checks.
 */
package com.teltatra.sdk.allin.core.allin;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.teltatra.sdk.allin.base.allinbase.log.Flog;
import com.teltatra.sdk.allin.base.allinbase.utils.MMKVUtils;
import com.teltatra.sdk.allin.base.allinbase.utils.SharedDataManager;
import com.teltatra.sdk.allin.core.data.AllinDataManager;

import java.util.UUID;

/**
 * The device's ids: the SDK's own device id and random id (made once, kept in the
 * "allin_device_info" store), the OAID the tracking module loads, and the attribution ids.
 */
public class DeviceIdManager {

    private static final String TAG = "DeviceIdManager";

    private static final String KV_FILE_DEVICE_INFO = "allin_device_info";
    private static final String KEY_DEVICE_ID = "device_id";
    private static final String KEY_RANDOM_ID = "random_id";

    /**
     * Held only in memory: it is "" again after each process start, and it never holds null
     * because the setter turns null into "".
     */
    private String mAfId = "";

    private String mGAId = "";

    private static class InstanceImpl {
        private static final DeviceIdManager mInstance = new DeviceIdManager();
    }

    private DeviceIdManager() {
    }

    public static DeviceIdManager getInstance() {
        return InstanceImpl.mInstance;
    }

    /**
     * Synchronized so two threads that arrive before the id exists cannot each create and save a
     * different one. A new id is "ANDROID_" plus the 32 hex digits of a UUID with its 4 hyphens
     * removed, 40 characters in all.
     */
    public synchronized String getDeviceId() {
        String deviceId = MMKVUtils.getString(KV_FILE_DEVICE_INFO, KEY_DEVICE_ID, "");
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = "ANDROID_" + UUID.randomUUID().toString().replace("-", "");
            MMKVUtils.saveString(KV_FILE_DEVICE_INFO, KEY_DEVICE_ID, deviceId);
        }
        return deviceId;
    }

    public synchronized String getRandomId() {
        String randomId = MMKVUtils.getString(KV_FILE_DEVICE_INFO, KEY_RANDOM_ID, "");
        if (TextUtils.isEmpty(randomId)) {
            // Unlike the device id, the random id keeps the UUID's hyphens and has no prefix, so
            // it is 36 characters long.
            randomId = UUID.randomUUID().toString();
            setRandomId(randomId);
        }
        return randomId;
    }

    /**
     * Not synchronized and not checked. A caller can replace the stored random id, and storing an
     * empty string makes the next getRandomId create a fresh one.
     */
    public void setRandomId(String randomId) {
        MMKVUtils.saveString(KV_FILE_DEVICE_INFO, KEY_RANDOM_ID, randomId);
    }

    /**
     * The OAID the tracking module stored after loading it.
     */
    public String getOaid() {
        // Reads the "oaid" key from SharedDataManager and returns "" when it is absent.
        return SharedDataManager.getInstance().getData("oaid", "");
    }

    /**
     * Written through SharedDataManager.setOaId, not through this class's own key-value store.
     */
    public void setOaid(String oaid) {
        SharedDataManager.getInstance().setOaId(oaid);
    }

    public String getOaidBackup() {
        return SharedDataManager.getInstance().getData("oaid_backup", "");
    }

    public String getAfId() {
        return mAfId;
    }

    public void setAfId(String afId) {
        mAfId = afId == null ? "" : afId;
    }

    public String getGAId() {
        return mGAId;
    }

    public void setGAId(String gaId) {
        mGAId = gaId == null ? "" : gaId;
    }

    /**
     * Read only after privacy consent and with the phone permission; else empty.
     */
    public String getIMEI() {
        Context context = AllinBaseManager.getInstance().getContext();
        // The context is checked first, so checkSelfPermission is never called on null. Without
        // consent, the permission is not checked at all.
        if (context == null || !AllinDataManager.getInstance().isPrivacyAgree()
                || context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return "";
        }
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // getImei exists from API level 26 and can throw SecurityException even when the
            // permission is granted. Any exception goes to the catch below and yields "".
            String imei = telephonyManager.getImei();
            return imei == null ? "" : imei;
        } catch (Exception e) {
            Flog.e(TAG, "getIMEI failed: " + e.getMessage());
            return "";
        }
    }
}
