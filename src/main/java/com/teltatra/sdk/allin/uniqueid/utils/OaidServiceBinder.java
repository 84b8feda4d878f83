package com.teltatra.sdk.allin.uniqueid.utils;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.text.TextUtils;

import com.teltatra.sdk.allin.uniqueid.oaid.inlet.IOaidGetter;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * What the vendor id providers share: binding a vendor's id service and asking it over its binder,
 * looking up a vendor's content provider, and answering the getter once.
 */
public final class OaidServiceBinder {

    /**
     * How long a provider waits for the vendor's service to connect or answer.
     */
    public static final long TIMEOUT_MS = 3000;

    private OaidServiceBinder() {
    }

    /**
     * One exchange with a connected service.
     */
    public interface BinderCall {
        String call(IBinder binder) throws Exception;
    }

    /**
     * The application context (kept as is when already one); null stays null.
     */
    public static Context appContext(Context context) {
        if (context == null || context instanceof Application) {
            return context;
        }
        Context app = context.getApplicationContext();
        return app != null ? app : context;
    }

    public static boolean hasService(Context context, Intent intent) {
        try {
            return context != null && context.getPackageManager().resolveService(intent, 0) != null;
        } catch (Throwable e) {
            return false;
        }
    }

    public static boolean hasProvider(Context context, String authority) {
        try {
            return context != null && context.getPackageManager().resolveContentProvider(authority, 0) != null;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Binds the service, runs the call on its binder and unbinds. Runs off the main thread, as the
     * connection is delivered there. Throws with the reason when the service is absent, refuses
     * the binding or does not connect in time.
     */
    public static String bindAndCall(Context context, Intent intent, BinderCall call) throws Exception {
        if (context == null) {
            throw new IllegalStateException("no context");
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("cannot wait for a service on the main thread");
        }
        if (!hasService(context, intent)) {
            throw new IllegalStateException("service not found: " + describe(intent));
        }
        final LinkedBlockingQueue<IBinder> connected = new LinkedBlockingQueue<>(1);
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                if (service != null) {
                    connected.offer(service);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        boolean bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        try {
            if (!bound) {
                throw new IllegalStateException("bind refused: " + describe(intent));
            }
            IBinder binder = connected.poll(TIMEOUT_MS, TimeUnit.MILLISECONDS);
            if (binder == null) {
                throw new IllegalStateException("service not connected in " + TIMEOUT_MS + "ms: " + describe(intent));
            }
            return call.call(binder);
        } finally {
            if (bound) {
                try {
                    context.unbindService(connection);
                } catch (Throwable ignored) {
                    // already gone
                }
            }
        }
    }

    /**
     * An AIDL call taking string arguments (may be none) and returning a string.
     */
    public static String transactString(IBinder binder, String descriptor, int code, String... args) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(descriptor);
            for (String arg : args) {
                data.writeString(arg);
            }
            binder.transact(code, data, reply, 0);
            reply.readException();
            return reply.readString();
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    /**
     * The "value" column of the first row a vendor's content provider gives for the uri, or null.
     */
    public static String queryValue(Context context, Uri uri, String[] selectionArgs) {
        Cursor cursor = context.getContentResolver().query(uri, null, null, selectionArgs, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex("value");
                return index >= 0 ? cursor.getString(index) : null;
            }
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Success for a non-empty id, else failure naming the vendor.
     */
    public static void answer(IOaidGetter getter, String vendor, String oaid) {
        if (getter == null) {
            return;
        }
        if (TextUtils.isEmpty(oaid)) {
            getter.onOaidGetFailed(vendor + ": empty oaid");
        } else {
            getter.onOaidGetSuccess(oaid);
        }
    }

    public static void fail(IOaidGetter getter, String vendor, Throwable e) {
        if (getter != null) {
            getter.onOaidGetFailed(vendor + ": " + (e.getMessage() != null ? e.getMessage() : e.toString()));
        }
    }

    private static String describe(Intent intent) {
        if (intent.getComponent() != null) {
            return intent.getComponent().flattenToShortString();
        }
        return intent.getAction() + "@" + intent.getPackage();
    }
}
