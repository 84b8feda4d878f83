package com.teltatra.sdk.allin.uniqueid.oaid.providers.huawei;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.provider.Settings;
import android.text.TextUtils;

import com.teltatra.sdk.allin.uniqueid.utils.ServiceOaidHandle;

/**
 * Huawei / EMUI: the OAID the system publishes in the global setting "pps_oaid", else getOaid of
 * the HMS open device identifier service (com.huawei.hwid).
 */
public class HuaweiImpl extends ServiceOaidHandle {

    private static final String SETTING_OAID = "pps_oaid";

    public HuaweiImpl(Context context) {
        super(context, "huawei", "com.uodis.opendevice.aidl.OpenDeviceIdentifierService", IBinder.FIRST_CALL_TRANSACTION);
    }

    @Override
    protected Intent serviceIntent() {
        Intent intent = new Intent("com.uodis.opendevice.OPENIDS_SERVICE");
        intent.setPackage("com.huawei.hwid");
        return intent;
    }

    private String settingOaid() {
        try {
            return context == null ? null : Settings.Global.getString(context.getContentResolver(), SETTING_OAID);
        } catch (Throwable e) {
            return null;
        }
    }

    @Override
    public boolean supported() {
        return !TextUtils.isEmpty(settingOaid()) || super.supported();
    }

    /**
     * The published setting when there is one, else the service's answer.
     */
    @Override
    protected String readOaid() throws Exception {
        String oaid = settingOaid();
        return !TextUtils.isEmpty(oaid) ? oaid : super.readOaid();
    }
}
