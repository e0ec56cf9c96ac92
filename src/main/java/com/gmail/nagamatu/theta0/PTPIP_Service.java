/*
 * Bound service that, once created, keeps the shared PtpipConnection and sends each event code and
 * parameter to every listener in a static RemoteCallbackList. It hands out its binder only when
 * the package signature check in onBind passes.
 */
package com.gmail.nagamatu.theta0;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

/**
 * Bound service that relays PTP/IP events to registered remote listeners.
 */
public class PTPIP_Service extends Service implements PtpipEventListener
{
    static final String TAG = PTPIP_Service.class.getSimpleName();
    static final boolean DEBUG = Log.isLoggable(TAG, Log.DEBUG);

    /**
     * Static, so registered listeners are shared by all instances of the service.
     */
    static RemoteCallbackList broadcastListeners = new RemoteCallbackList();

    PtpipConnection connection;

    PTPIPServiceStub binder = new PtpipServiceStub(this);

    @Override
    public synchronized void onEvent(int code, int param) {
        if (DEBUG) {
            Log.d(TAG, "onEvent: " + String.format("0x%08x", code) + ", " +
                    String.format("0x%08x", param));
        }

        if (broadcastListeners == null) {
            return;
        }
        int length = broadcastListeners.beginBroadcast();
        while (length > 0) {
            length--;
            try {
                PTPIPEventListener listener = (PTPIPEventListener) broadcastListeners
                        .getBroadcastItem(length);

                listener.onEvent(code, param);
            } catch (RemoteException e) {
            }
        }
        broadcastListeners.finishBroadcast();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The binder is returned only if one of this package's signatures has a hashCode equal to
        // the fixed constant; otherwise, including when the lookup fails, null is returned and the
        // client gets no interface.
        PackageManager pm = getPackageManager();
        try {
            PackageInfo packageInfo = pm.getPackageInfo(getPackageName(),
                    PackageManager.GET_SIGNATURES);
            for (int i = 0, n = packageInfo.signatures.length; i < n; i++) {
                if (packageInfo.signatures[i].hashCode() == -245073827) {
                    return binder;
                }
            }
        } catch (Exception e) {
        }

        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Gets the connection through getInstance, passing this service.
        connection = PtpipConnection.getInstance(this);
    }
}
