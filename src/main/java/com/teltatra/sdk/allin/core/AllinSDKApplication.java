/*
 * Declares the app's Application as a subclass of the hot-fix loader application, passing flag
 * value 15 and the delegate and loader class names as strings.
 */
package com.teltatra.sdk.allin.core;

import com.teltatra.sdk.allin.tinker.loader.app.TinkerApplication;

public class AllinSDKApplication extends TinkerApplication {

    public AllinSDKApplication() {
        super(15, "com.teltatra.sdk.allin.hotfix.app.TinkerApplicationLike",
                "com.teltatra.sdk.allin.tinker.loader.TinkerLoader", false);
    }
}
