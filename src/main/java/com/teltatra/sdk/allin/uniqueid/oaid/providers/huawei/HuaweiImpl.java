package com.teltatra.sdk.allin.uniqueid.oaid.providers.huawei;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.provider.Settings;
import android.text.TextUtils;

import com.teltatra.sdk.allin.uniqueid.oaid.inlet.IOaidGetter;
import com.teltatra.sdk.allin.uniqueid.oaid.inlet.IOaidHandle;
import com.teltatra.sdk.allin.uniqueid.utils.OaidServiceBinder;

/**
 * Huawei / EMUI: the OAID the system publishes in the global setting "pps_oaid", else getOaid of
 * the HMS open device identifier service (com.huawei.hwid).
 */
public class HuaweiImpl implements IOaidHandle {

    private static final String VENDOR = "huawei";
    private static final String SETTING_OAID = "pps_oaid";
    private static final String DESCRIPTOR = "com.uodis.opendevice.aidl.OpenDeviceIdentifierService";

    private final Context context;

    public HuaweiImpl(Context context) {
        this.context = OaidServiceBinder.appContext(context);
    }

    private Intent serviceIntent() {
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
        return !TextUtils.isEmpty(settingOaid()) || OaidServiceBinder.hasService(context, serviceIntent());
    }

    @Override
    public void doHandle(final IOaidGetter getter) {
        if (getter == null) {
            return;
        }
        String oaid = settingOaid();
        if (!TextUtils.isEmpty(oaid)) {
            getter.onOaidGetSuccess(oaid);
            return;
        }
        try {
            oaid = OaidServiceBinder.bindAndCall(context, serviceIntent(), new OaidServiceBinder.BinderCall() {
                @Override
                public String call(IBinder binder) throws Exception {
                    return OaidServiceBinder.transactString(binder, DESCRIPTOR, IBinder.FIRST_CALL_TRANSACTION);
                }
            });
            OaidServiceBinder.answer(getter, VENDOR, oaid);
        } catch (Throwable e) {
            OaidServiceBinder.fail(getter, VENDOR, e);
        }
    }
}
