/*
 * Service connection for ControlLoader that hands the binder to the loader as its stub and opens
 * bindLatch. A lost service clears the stub, and loadInBackground then reports the connection as
 * refused.
 */
package com.gmail.nagamatu.theta0;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

class PtpIpServiceConnection implements ServiceConnection {
    final ControlLoader loader;

    PtpIpServiceConnection(ControlLoader loader) {
        this.loader = loader;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        Log.d("ThetaZero", "PtpIpLoader.onServiceConnected: " + name);
        loader.ptpIp = (PTPIPServiceStub) binder;
        // The stub is assigned before the latch opens, so the woken loader sees it.
        loader.bindLatch.open();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        Log.d("ThetaZero", "PtpIpLoader.onServiceDisconnected");
        loader.ptpIp = null;
    }
}
