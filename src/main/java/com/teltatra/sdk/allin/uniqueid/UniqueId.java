package com.teltatra.sdk.allin.uniqueid;

import android.content.Context;

import com.teltatra.sdk.allin.uniqueid.oaid.OAIDManager;

/**
 * Entry of the unique-id module: the device's OAID from the vendor id services, through
 * OAIDManager. The tracking module looks this class up by name and loads the OAID at its init.
 */
public class UniqueId {

    private UniqueId() {
    }

    /**
     * Loads the OAID once per process, in the background; the callback hears the result.
     */
    public static void loadOAID(Context context, OnLoadUniqueIdCallback callback) {
        OAIDManager.getInstance().initAndLoadOAID(context, callback);
    }

    /**
     * The second OAID some devices have (Honor phones on EMUI), "" when none.
     */
    public static String getOaidBackup() {
        return OAIDManager.getInstance().getOaidBackup();
    }
}
