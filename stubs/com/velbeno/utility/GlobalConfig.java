// Stand-in for GlobalConfig of the maker's bundled utility library (com.velbeno.utility; only
// NetworkUtils of it is in the tree): the application context the library's helpers read.
package com.velbeno.utility;

import android.content.Context;

/**
 * Holds the application context for the utility library.
 */
public class GlobalConfig {

    public static Context CONTEXT;

    public static void setApplicationContext(Context context) {
        CONTEXT = context == null ? null
                : context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }
}
