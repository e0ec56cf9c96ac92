/*
 * Service connection for BrowseLoader. On connect it stores the binder as the loader's stub and
 * opens the latch that loadInBackground waits on, and on disconnect it clears the stub.
 */
package com.gmail.nagamatu.theta0;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

class BrowseServiceConnection implements ServiceConnection {
    final BrowseLoader loader;

    BrowseServiceConnection(BrowseLoader loader) {
        this.loader = loader;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        Log.d("BrowseSelectionFragment", "BrowseLoader.onServiceConnected: " + name);
        loader.binder = (PTPIPServiceStub) binder;
        // The stub is assigned before the latch opens, so the woken loader sees it.
        loader.latch.open();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        Log.d("BrowseSelectionFragment", "BrowseLoader.onServiceDisconnected");
        loader.binder = null;
    }
}
