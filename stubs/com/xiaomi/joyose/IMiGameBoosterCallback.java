// Stand-in for Xiaomi's Joyose game booster callback (com.xiaomi.joyose.IMiGameBoosterCallback), an
// AIDL interface of MIUI's system app that is not served. Written for the members GameHelper's
// BoosterCallbackDispatcher and JoyoseBridge use.
package com.xiaomi.joyose;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * What the booster calls back: an event with its data, or a query.
 */
public interface IMiGameBoosterCallback extends IInterface {

    void notifyEvent(int event, Bundle data) throws RemoteException;

    Bundle queryEvent(int event, Bundle data) throws RemoteException;

    /**
     * The local binder side an app extends.
     */
    abstract class Stub extends Binder implements IMiGameBoosterCallback {

        private static final String DESCRIPTOR = "com.xiaomi.joyose.IMiGameBoosterCallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
