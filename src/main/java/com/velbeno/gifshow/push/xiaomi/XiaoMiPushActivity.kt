/*
 * Handles a Xiaomi push click launched as an activity, passes its payload to the push processor
 * and closes. onCreate tags the intent, runs base setup, then defers to requirePushInit, whose
 * callback calls doJump and finishes. doJump reads the push_content string extra and hands it to
 * Processor.clickNotification with the Xiaomi channel. Errors at each stage are logged, not
 * rethrown.
 */
package com.velbeno.gifshow.push.xiaomi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.kwai.android.common.bean.ActivityChannelProvider
import com.kwai.android.common.bean.Channel
import com.kwai.android.common.utils.PushLogcat
import com.kwai.android.common.utils.requirePushInit
import com.kwai.android.pushlog.PushLogger
import com.kwai.android.register.Processor

class XiaoMiPushActivity : Activity(), ActivityChannelProvider {

    override fun getChannel() = Channel.XIAOMI

    override fun onCreate(savedInstanceState: Bundle?) {
        // Flag the intent so that it is not added to the stack list
        try {
            // Guarded separately so a failure tagging the intent cannot stop the click from being
            // handled.
            intent?.putExtra("kwai_add_stack_list", false)
        } catch (t: Throwable) {
            // do nothing
        }

        try {
            super.onCreate(savedInstanceState)
            requirePushInit {
                try {
                    doJump(intent)
                } catch (e: Exception) {
                    e.printStackTrace()
                    PushLogger.getInternalEvent().logSdkInternalError(
                        "tag_error_intent_data",
                        "intent extra add",
                        e,
                        "channel" to Channel.XIAOMI.name
                    )
                } finally {
                    // Runs after doJump whether it succeeded or threw, so the activity closes once
                    // the payload is handled.
                    try {
                        finish()
                    } catch (e: Exception) {
                        // do nothing
                    }
                }
            }
        } catch (e: Exception) {
            // Reached if base setup or requirePushInit throws; the push is then dropped.
            finish()
        }
    }

    private fun doJump(intent: Intent?) {
        if (intent == null) {
            PushLogcat.e("KwaiPushSDK", "Intent is null.")
        } else {
            // The push data is passed as a string extra
            val stringExtra = intent.getStringExtra(KEY_PUSH_CONTENT)
            // Both null and "" are rejected here, so the processor only sees a non-empty payload.
            if (stringExtra.isNullOrEmpty()) {
                PushLogcat.e("KwaiPushSDK", "Can not get xiaomi push data.")
                return
            }

            try {
                Processor.clickNotification(stringExtra, Channel.XIAOMI)
            } catch (t: Throwable) {
                PushLogger.getActionEvent().onParseDataMsgFailed(stringExtra, t, Channel.XIAOMI)
            }
        }
    }

    companion object {
        private const val KEY_PUSH_CONTENT = "push_content"
    }
}
