/*
 * Registers with MiPushClient using an app ID and key read from the application's meta-data, and
 * reports the registration ID that MiPushClient holds as this channel's token. refreshToken hands
 * a non-empty ID to TokenManager under Channel.XIAOMI and otherwise only logs the skip.
 */
package com.kwai.android.register

import android.content.Context
import android.content.pm.PackageManager
import com.kwai.android.common.bean.Channel
import com.kwai.android.common.utils.PushLogcat
import com.kwai.android.pushlog.PushLogger
import com.xiaomi.mipush.sdk.MiPushClient

class XiaoMiRegister(context: Context) : Register(context) {

    /**
     * 注册小米推送
     */
    override fun register(): Boolean {
        val packageManager = context.packageManager
        val info = packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
        val metaData = info.metaData
        // The first character of each meta-data value is dropped; a missing key gives null, which
        // reaches registerPush unchanged.
        val appId: String? = metaData.getString("PUSH_XIAOMI_APP_ID")?.substring(1)
        val appKey: String? = metaData.getString("PUSH_XIAOMI_APP_KEY")?.substring(1)
        MiPushClient.registerPush(context, appId, appKey)
        // The outcome of registerPush is not checked, so this returns true whenever no exception
        // is thrown.
        return true
    }

    override fun refreshToken(ignoreRestrict: Boolean) {
        val regId = MiPushClient.getRegId(context)
        if (!regId.isNullOrEmpty()) {
            TokenManager.uploadToken(Channel.XIAOMI, regId, ignoreRestrict)
        } else {
            PushLogcat.i("KwaiPushSDK",
                "${Channel.XIAOMI} refreshToken is not execute! token is null or empty")
            PushLogger.getInternalEvent().logSdkInternalInfo(
                "tag_info_refresh_token", "${Channel.XIAOMI} refreshToken is not execute! token is null or empty")
        }
    }

    override fun sdkVersion(): String {
        return "3.13.1"
    }
}
