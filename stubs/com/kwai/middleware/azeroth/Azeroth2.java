// Stand-in for the Azeroth middleware (com.kwai.middleware.azeroth), not served: the members
// AzerothParamProcessor reads. The app (or a test) sets the two fields at start-up.
package com.kwai.middleware.azeroth;

import android.content.Context;

import com.kwai.middleware.azeroth.net.handler.AzerothParamExtractor;

/**
 * Azeroth's process-wide state: the application context and the param extractor.
 */
public final class Azeroth2 {

    /** The sdk id the security SDK signs for. */
    public static final String SDK_ID_SECURITY = "azeroth";

    public static volatile Context appContext;

    public static volatile AzerothParamExtractor paramExtractor;

    private Azeroth2() {
    }
}
