/*
 * Stand-in for the obfuscated analytics library's entry point (com.google.a.a.a.ao), which no
 * registry here serves: it only logs the log level that the app sets.
 */
package com.google.a.a.a;

import android.content.Context;
import android.util.Log;

public class ao {
    private static ao instance;

    public static synchronized ao a(Context context) {
        if (instance == null) {
            instance = new ao();
        }
        return instance;
    }

    /** The library's logger, whose level a(at) sets. */
    public ao d() {
        return this;
    }

    public void a(at level) {
        Log.i(p.TAG, "log level: " + level);
    }
}
