/*
 * Stand-in for the obfuscated analytics library's tracker (com.google.a.a.a.p), which no registry
 * here serves. It sends nothing anywhere: it only logs what the app hands it.
 */
package com.google.a.a.a;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.Map;

public class p {
    static final String TAG = "Analytics";
    private static p instance;

    /** The one tracker of the process. */
    public static synchronized p a(Context context) {
        if (instance == null) {
            instance = new p();
        }
        return instance;
    }

    /** An activity has started. */
    public void a(Activity activity) {
        Log.i(TAG, "activity start: " + activity.getClass().getSimpleName());
    }

    /** An activity has stopped. */
    public void b(Activity activity) {
        Log.i(TAG, "activity stop: " + activity.getClass().getSimpleName());
    }

    /** Sends a hit built by au. */
    public void a(Map<String, String> hit) {
        Log.i(TAG, "hit: " + hit);
    }
}
