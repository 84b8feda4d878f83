// Stand-in for the Kwai push SDK's requirePushInit (com.kwai.android.common.utils), not served.
package com.kwai.android.common.utils

import com.kwai.android.dispatcher.KwaiPush

/**
 * Runs [block] once the push SDK is initialised: now if it is, else right after
 * KwaiPush.initialize.
 */
fun requirePushInit(block: () -> Unit) {
    KwaiPush.runWhenInitialized(Runnable { block() })
}
