/*
 * Dynamic-proxy handler that acts as a Wi-Fi connect callback by dispatching on the method name.
 * onSuccess and onFailure each send the application a status text naming the network's SSID, and
 * each opens the latch that a waiting thread blocks on. Any other method is ignored and, like
 * these two, returns null.
 */
package com.gmail.nagamatu.theta0;

import android.net.wifi.WifiConfiguration;
import android.os.ConditionVariable;
import android.util.Log;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

class ConnectActionHandler implements InvocationHandler {
    final ThetaApplication app;
    private final WifiConfiguration config;
    private final ConditionVariable latch;

    ConnectActionHandler(ThetaApplication app, WifiConfiguration config, ConditionVariable latch) {
        this.app = app;
        this.config = config;
        this.latch = latch;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        String name = method.getName();
        if (name.equals("onSuccess")) {
            if (app.debugEnabled) {
                Log.d("ThetaZero", "ActionListener.onSuccess");
            }
            app.sendMessage(app.getResources().getString(R.string.connecting_with) + config.SSID);
            // Success and failure both open the latch, so the waiter wakes in either case and must
            // check the result itself.
            latch.open();
        } else if (name.equals("onFailure")) {
            // The failure reason arrives as the first argument, is parsed from its string form and
            // is only logged.
            int code = Integer.parseInt(args[0].toString());
            if (app.debugEnabled) {
                Log.e("ThetaZero", "ActionListener.onFailure: " + code);
            }
            app.sendMessage(app.getResources().getString(R.string.manual_setting_required) + config.SSID);
            latch.open();
        }
        return null;
    }
}
