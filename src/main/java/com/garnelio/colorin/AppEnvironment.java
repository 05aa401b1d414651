/*
 * Caches whether the app is built debuggable; isDebug returns false until init has run.
 */
package com.garnelio.colorin;

import android.app.Application;
import android.content.pm.ApplicationInfo;

public final class AppEnvironment {
    private static boolean debug;

    /**
     * Reads the debuggable flag of the application once.
     */
    public static void init(Application application) {
        // Tests the FLAG_DEBUGGABLE bit of the application flags.
        debug = (application.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static boolean isDebug() {
        return debug;
    }
}
