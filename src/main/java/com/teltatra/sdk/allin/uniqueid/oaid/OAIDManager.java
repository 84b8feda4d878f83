/*
 * Fetches the device OAID once per process by picking a vendor-specific provider from ROM checks,
 * then caches the answer in public static fields and through SPUtils. initAndLoadOAID is the entry
 * point: it records the context, and initSdk hands oaidGetterImpl to ThreadUtil only on the first
 * call, while later calls answer straight away with getOaid. oaidGetterImpl runs the first
 * matching provider's doHandle against the callback built in initAndLoadOAID, which updates OAID,
 * tells the listener and persists both identifiers. doGetGms runs a separate GmsImpl lookup whose
 * only output is GAID.
 */
package com.teltatra.sdk.allin.uniqueid.oaid;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.teltatra.sdk.allin.base.allinbase.log.Flog;
import com.teltatra.sdk.allin.base.allinbase.utils.ThreadUtil;
import com.teltatra.sdk.allin.uniqueid.OnLoadUniqueIdCallback;
import com.teltatra.sdk.allin.uniqueid.oaid.inlet.IOaidGetter;
import com.teltatra.sdk.allin.uniqueid.oaid.inlet.OaidRomChecker;
import com.teltatra.sdk.allin.uniqueid.oaid.providers.asus.AsusImpl;
import com.teltatra.sdk.allin.uniqueid.oaid.providers.coolPad.CoolpadImpl;
import com.teltatra.sdk.allin.uniqueid.oaid.providers.coosea.CooseaImpl;
import com.teltatra.sdk.allin.uniqueid.oaid.providers.freeme.FreemeImpl;
import com.teltatra.sdk.allin.uniqueid.oaid.providers.gms.GmsImpl;
import com.teltatra.sdk.allin.uniqueid.oaid.providers.honor.HonorImpl;
import com.teltatra.sdk.allin.uniqueid.oaid.providers.huawei.HuaweiImpl;
import com.teltatra.sdk.allin.uniqueid.oaid.providers.lennovo.LenovoImpl;
import com.teltatra.sdk.allin.uniqueid.oaid.providers.meizu.MeizuImpl;
import com.teltatra.sdk.allin.uniqueid.oaid.providers.nubia.NubiaImpl;
import com.teltatra.sdk.allin.uniqueid.oaid.providers.oppo.OppoImpl;
import com.teltatra.sdk.allin.uniqueid.oaid.providers.qiku.QikuImpl;
import com.teltatra.sdk.allin.uniqueid.oaid.providers.samsung.SamsungImpl;
import com.teltatra.sdk.allin.uniqueid.oaid.providers.vivo.VivoImpl;
import com.teltatra.sdk.allin.uniqueid.oaid.providers.xiomi.XiaomiImpl;
import com.teltatra.sdk.allin.uniqueid.oaid.providers.zte.MsaImpl;
import com.teltatra.sdk.allin.uniqueid.utils.SPUtils;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

public class OAIDManager {

    /**
     * Latest OAID in memory; getOaid falls back to the SPUtils copy while this is empty, and the
     * Honor-on-EMUI path writes Huawei's answer here without an emptiness check.
     */
    public static String OAID = "";
    /**
     * Set only on the Honor-on-EMUI path, with Honor's own OAID.
     */
    public static String OAID_BACKUP = "";
    /**
     * Written only by doGetGms, and only with a non-empty GAID.
     */
    public static String GAID = "";
    /**
     * oaidGetterImpl sets a code per vendor branch; Nubia and every branch after Samsung assign
     * nothing and leave the previous value, "0" until some branch sets it.
     */
    public static String ROME_INDEX = "0";
    /**
     * Guards initSdk so that only the first call in the process starts a provider lookup; nothing
     * in this class resets it.
     */
    private static AtomicBoolean mIsInited = new AtomicBoolean(false);
    /**
     * Kept from the first initAndLoadOAID call only; getOaid, getOaidBackup and doGetGms read it,
     * so they need that call first to have a non-null context.
     */
    private Context mContext;

    protected OAIDManager() {
    }

    /**
     * Every caller shares the one instance built by SingletonHolder.
     */
    public static OAIDManager getInstance() {
        return OAIDManager.SingletonHolder.INSTANCE;
    }

    /**
     * On success the listener gets OAID or an empty string, on failure getOaid; calls after the
     * first answer synchronously from the cached value instead of looking up again.
     */
    public void initAndLoadOAID(final Context context, final OnLoadUniqueIdCallback listener) {
        try {
            // Only the first context is kept; later callers' contexts do not replace it.
            if (mContext == null) {
                mContext = context;
            }
            initSdk(context, new IOaidGetter() {
                @Override
                public void onOaidGetSuccess(String oaid) {
                    Flog.i("OAID", "get oaid=" + oaid);
                    // An empty result must not erase an OAID already held. A repeat call with OAID
                    // empty but "abc" stored gets "abc" from getOaid, sets OAID to "abc", reports
                    // it and saves it again.
                    if (!TextUtils.isEmpty(oaid)) {
                        OAID = oaid;
                    }
                    if (listener != null) {
                        if (!TextUtils.isEmpty(OAID)) {
                            listener.onLoad(OAID);
                        } else {
                            listener.onLoad("");
                        }
                    }
                    // Only non-empty values are saved, so a failed lookup cannot overwrite stored
                    // ones; OAID_BACKUP is saved here because this callback is where the
                    // Honor-on-EMUI path ends.
                    if (!TextUtils.isEmpty(OAID)) {
                        SPUtils.saveOAID(mContext, OAID);
                    }
                    if (!TextUtils.isEmpty(OAID_BACKUP)) {
                        SPUtils.saveOAIDBackup(context, OAID_BACKUP);
                    }
                }

                @Override
                public void onOaidGetFailed(String err) {
                    try {
                        if (!TextUtils.isEmpty(err)) {
                            Flog.w("OAID", "get oaid failed " + err);
                        }
                    } catch (Throwable e) {
                        Flog.e("OAID", "onOaidGetFailed get oaid", e);
                    }
                    // A failed fetch still answers, with the OAID kept from an earlier start if any.
                    if (listener != null) {
                        listener.onLoad(getOaid());
                    }
                }
            });
        } catch (Throwable th) {
            Flog.e("OAID", "initOAIDImpl", th);
        }
    }

    /**
     * compareAndSet checks and sets the flag in one atomic step, so two concurrent first calls
     * cannot both start a lookup. Later calls report getOaid through onOaidGetSuccess on the
     * caller's thread, even while the first lookup is still running and that value may be empty.
     */
    public void initSdk(final Context context, final IOaidGetter idCallBack) {
        try {
            if (mIsInited.compareAndSet(false, true)) {
                ThreadUtil.execute(new Runnable() {
                    @Override
                    public void run() {
                        oaidGetterImpl(context, idCallBack);
                    }
                });
            } else {
                Flog.w("OAID", "OaHelper has been initialized,return");
                if (idCallBack != null) {
                    idCallBack.onOaidGetSuccess(getOaid());
                }
            }
        } catch (Throwable th) {
            Flog.e("OAID", "initSdk", th);
            if (idCallBack != null) {
                idCallBack.onOaidGetFailed(th.toString());
            }
        }
    }

    /**
     * gaid
     */
    public void doGetGms() {
        // Uses mContext, so it needs initAndLoadOAID first. The result lands only in GAID;
        // failures and exceptions are logged and nothing is reported back.
        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {
                new GmsImpl(mContext).doHandle(new IOaidGetter() {
                    @Override
                    public void onOaidGetSuccess(String gaid) {
                        try {
                            Flog.i("OAID", "get GAID success=" + gaid);
                            if (!TextUtils.isEmpty(gaid)) {
                                GAID = gaid;
                            }
                        } catch (Throwable th) {
                            Flog.e("OAID", "get GAID success throwable", th);
                        }
                    }

                    @Override
                    public void onOaidGetFailed(String err) {
                        try {
                            if (!TextUtils.isEmpty(err)) {
                                Flog.w("OAID", "get GAID failed:" + err);
                            }
                        } catch (Throwable th) {
                            Flog.e("OAID", "get GAID failed throwable", th);
                        }
                    }
                });
            }
        });
    }

    /**
     * Runs on the worker thread. Honor is tested before Huawei/EMUI because a Honor phone on EMUI
     * would otherwise take the Huawei branch. If no branch matches, idCallBack hears the failure.
     */
    private void oaidGetterImpl(final Context context, final IOaidGetter idCallBack) {
        if (OaidRomChecker.isHonor()) {
            ROME_INDEX = "7";
            if (!OaidRomChecker.isEmui()) {
                // 荣耀手机直接获取荣耀的oaid
                HonorImpl impl = new HonorImpl(context);
                impl.doHandle(idCallBack);
            } else {
                // 荣耀手机且是emui系统 华为的oaid和荣耀的oaid不一致
                final CountDownLatch latch = new CountDownLatch(2);
                // The latch starts at 2 and each provider counts it down once, on success or
                // failure, so await returns only after both have answered; CountDownLatch also
                // makes their writes to OAID and OAID_BACKUP visible after await.
                HonorImpl impl = new HonorImpl(context);
                impl.doHandle(new IOaidGetter() {
                    @Override
                    public void onOaidGetSuccess(String oaid) {
                        OAID_BACKUP = oaid;
                        latch.countDown();
                    }

                    @Override
                    public void onOaidGetFailed(String err) {
                        latch.countDown();
                    }
                });

                HuaweiImpl huaweiImpl = new HuaweiImpl(context);
                huaweiImpl.doHandle(new IOaidGetter() {
                    @Override
                    public void onOaidGetSuccess(String oaid) {
                        OAID = oaid;
                        latch.countDown();
                    }

                    @Override
                    public void onOaidGetFailed(String err) {
                        latch.countDown();
                    }
                });

                try {
                    // The finally reports success even if await is interrupted or Huawei failed.
                    // With Honor giving "h1" and Huawei failing, OAID_BACKUP is "h1" and the old
                    // OAID ("" at first start) is passed on, so the listener gets "" while "h1" is
                    // still saved.
                    latch.await();
                } catch (Throwable e) {
                    Flog.e("OAID", "Honor get huawei oaid", e);
                } finally {
                    if (idCallBack != null) idCallBack.onOaidGetSuccess(OAID);
                }
            }
        } else if (OaidRomChecker.isHuawei() || OaidRomChecker.isEmui()) {
            ROME_INDEX = "1";
            HuaweiImpl impl = new HuaweiImpl(context);
            impl.doHandle(idCallBack);
        } else if (OaidRomChecker.isXiaomi() || OaidRomChecker.isMiui() || OaidRomChecker.isBlackShark()) {
            ROME_INDEX = "4";
            XiaomiImpl impl = new XiaomiImpl(context);
            impl.doHandle(idCallBack);
        } else if (OaidRomChecker.isVivo()) {
            ROME_INDEX = "2";
            VivoImpl impl = new VivoImpl(context);
            impl.doHandle(idCallBack);
        } else if (OaidRomChecker.isOppo() || OaidRomChecker.isOnePlus()) {
            ROME_INDEX = "5";
            OppoImpl impl = new OppoImpl(context);
            impl.doHandle(idCallBack);
        } else if (OaidRomChecker.isNubia()) {
            NubiaImpl impl = new NubiaImpl(context);
            impl.doHandle(idCallBack);
        } else if (OaidRomChecker.isMeizu()) {
            ROME_INDEX = "6";
            MeizuImpl impl = new MeizuImpl(context);
            impl.doHandle(idCallBack);
        } else if (OaidRomChecker.isSamsung()) {
            ROME_INDEX = "3";
            SamsungImpl impl = new SamsungImpl(context);
            impl.doHandle(idCallBack);
        } else if (OaidRomChecker.isCoolpad(context)) {
            CoolpadImpl impl = new CoolpadImpl(context);
            impl.doHandle(idCallBack);
        } else if (OaidRomChecker.isLenovo() || OaidRomChecker.isMotolora()) {
            LenovoImpl impl = new LenovoImpl(context);
            impl.doHandle(idCallBack);
        } else if (OaidRomChecker.isFreeme()) {
            FreemeImpl impl = new FreemeImpl(context);
            impl.doHandle(idCallBack);
        } else if (OaidRomChecker.isASUS()) {
            AsusImpl impl = new AsusImpl(context);
            impl.doHandle(idCallBack);
        } else if (OaidRomChecker.isCoosea()) {
            CooseaImpl impl = new CooseaImpl(context);
            impl.doHandle(idCallBack);
        } else if (OaidRomChecker.isZTE() || OaidRomChecker.isSSUI()) {
            MsaImpl impl = new MsaImpl(context);
            impl.doHandle(idCallBack);
        } else if (OaidRomChecker.is360OS()) {
            QikuImpl impl = new QikuImpl(context);
            impl.doHandle(idCallBack);
        } else if (idCallBack != null) {
            idCallBack.onOaidGetFailed("no oaid provider for this rom: " + Build.MANUFACTURER);
        }
    }

    /**
     * In-memory value first, then the SPUtils copy through mContext, so a cold start can answer
     * from storage before any lookup finishes.
     */
    public String getOaid() {
        if (!TextUtils.isEmpty(OAID)) {
            return OAID;
        }
        return SPUtils.getOAID(mContext);
    }

    /**
     * Same order as getOaid, for the Honor backup value.
     */
    public String getOaidBackup() {
        if (!TextUtils.isEmpty(OAID_BACKUP)) {
            return OAID_BACKUP;
        }
        return SPUtils.getOAIDBackup(mContext);
    }

    /**
     * The holder class is initialized on the first getInstance call, and JVM class initialization
     * builds INSTANCE once and lazily without explicit locking.
     */
    private static class SingletonHolder {
        private static final OAIDManager INSTANCE = new OAIDManager();
    }


}
