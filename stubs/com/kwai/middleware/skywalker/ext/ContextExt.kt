// Stand-in for the maker's skywalker utility middleware (com.kwai.middleware.skywalker), not
// served: the two Context extensions AzerothParamProcessor calls.
package com.kwai.middleware.skywalker.ext

import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Process
import com.velbeno.utility.NetworkUtils

/**
 * True when this app holds [permission].
 */
fun Context.hasPermission(permission: String): Boolean =
    checkPermission(permission, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED

/**
 * The active network as sent in the "net" param: "WIFI", the mobile generation ("4G", …, or
 * "MOBILE" when it cannot be read), or "NONE" without a connection.
 */
@Suppress("DEPRECATION")
fun Context.getNetworkType(): String {
    val manager = getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return "NONE"
    val info = try {
        manager.activeNetworkInfo
    } catch (e: RuntimeException) {
        null
    }
    if (info == null || !info.isConnected) {
        return "NONE"
    }
    return when (info.type) {
        ConnectivityManager.TYPE_WIFI -> "WIFI"
        ConnectivityManager.TYPE_MOBILE -> {
            val generation = NetworkUtils.getNetworkTypeForAzerothForce(this)
            if (generation.isEmpty()) "MOBILE" else generation.uppercase()
        }
        else -> info.typeName ?: "NONE"
    }
}
