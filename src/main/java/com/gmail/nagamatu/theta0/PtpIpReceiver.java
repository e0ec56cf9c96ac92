/*
 * Mirrors the screen state into the loader's screenGate. Screen off closes the gate so the
 * loader's waits stall, and screen on opens it again. Other actions are ignored.
 */
package com.gmail.nagamatu.theta0;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class PtpIpReceiver extends BroadcastReceiver {
    final ControlLoader loader;

    public PtpIpReceiver(ControlLoader loader) {
        this.loader = loader;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("ThetaZero", "PtpIpLoader$PtpIpReceiver#onReceive: " + intent.getAction());
        String action = intent.getAction();
        if (Intent.ACTION_SCREEN_OFF.equals(action)) {
            loader.screenGate.close();
        } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
            loader.screenGate.open();
        }
    }
}
