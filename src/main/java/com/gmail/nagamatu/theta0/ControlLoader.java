/*
 * Loader that brings up the camera session and returns the ready stub. It binds the PTP/IP
 * service, waits until the camera network is reachable and waits for the bind. It then initializes
 * the stub, reads the device info, opens a session and sets a timeout. PtpIpServiceConnection
 * fills ptpIp and opens bindLatch, while PtpIpReceiver follows the screen with screenGate and is
 * registered only during loadInBackground. Each wait also ends when cancelLoad has set cancelled
 * or the application is no longer running. disconnect unbinds and shuts the stub down on an
 * UnbindThread.
 */
package com.gmail.nagamatu.theta0;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.ConditionVariable;
import android.os.IBinder;
import android.util.Log;

public class ControlLoader extends android.support.v4.content.AsyncTaskLoader<PTPIPServiceStub> {
    private static final IntentFilter screenFilter = new IntentFilter();
    static {
        screenFilter.addAction(Intent.ACTION_SCREEN_ON);
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
    }
    private Context context;
    private PTPIP_DeviceInfo deviceInfo;

    /**
     * Set by PtpIpServiceConnection, and cleared by disconnect or when the service is lost.
     */
    PTPIPServiceStub ptpIp = null;
    ConditionVariable bindLatch = new ConditionVariable(false);
    private MessageListenerStub messageListener;
    ServiceConnection connection = new PtpIpServiceConnection(this);
    private PtpIpReceiver receiver = new PtpIpReceiver(this);
    // Closed while the screen is off, so loading waits until it is back on.
    ConditionVariable screenGate = new ConditionVariable(true);
    private boolean cancelled = false;

    /**
     * The given binder becomes the listener for status texts, and the service bind starts here,
     * before any load.
     */
    public ControlLoader(Context context, IBinder binder) {
        super(context);
        Log.d("ThetaZero", "PtpIpLoader constructor");
        this.context = context;
        messageListener = (MessageListenerStub) binder;
        Log.d("ThetaZero", String.format("0x%08x", hashCode()) + " PtpIpLoader: bind: " + String.format("0x%08x", connection.hashCode()));
        this.context.bindService(new Intent(context, PTPIP_Service.class), connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public boolean cancelLoad() {
        Log.d("ThetaZero", "PtpIpLoader.cancelLoad");
        // A load that is already running sees this flag in its wait loops and returns null.
        cancelled = true;
        return super.cancelLoad();
    }

    @Override
    public void finalize() throws Throwable {
        Log.d("ThetaZero", "PtpIpLoader.finalize");
        super.finalize();
        // If the loader is collected while still holding a stub, the service is unbound and the
        // stub is shut down.
        if (ptpIp != null) {
            disconnect();
        }
    }

    @Override
    public void onStartLoading() {
        super.onStartLoading();
        Log.d("ThetaZero", "PtpIpLoader.onStartLoading");
        // Every start forces a new load, even when a result already exists.
        forceLoad();
    }

    public void disconnect() {
        Log.d("ThetaZero", "PtpIpLoader#unBindService");
        context.unbindService(connection);
        if (ptpIp != null) {
            // The stub's timeout and shutdown calls run on a separate thread, so disconnect
            // returns without waiting for them.
            new UnbindThread(this, ptpIp).start();
            ptpIp = null;
        }
    }

    public PTPIP_DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public PTPIPServiceStub loadInBackground() {
        // Registered here and unregistered in the finally block, so screen events only move the
        // gate while a load runs.
        getContext().registerReceiver(receiver, screenFilter);
        // Resetting here means only a cancel made during this load counts.
        cancelled = false;
        try {
            Log.d("ThetaZero", "PtpIpLoader.loadInBackground start");
            ThetaApplication application = (ThetaApplication) getContext().getApplicationContext();
            screenGate.block();
            if (cancelled || !application.isRunning()) {
                Log.d("ThetaZero", "PtpIpLoader.loadInBackground: abandoned");
                return null;
            }
            // Retries until checkNetwork passes. A failed connectTheta waits 4000 ms before the
            // next check, and a successful one is checked again at once.
            while (!application.checkNetwork()) {
                screenGate.block();
                if (cancelled || !application.isRunning()) {
                    Log.d("ThetaZero", "PtpIpLoader.loadInBackground: abandoned");
                    return null;
                }
                if (!application.connectTheta()) {
                    Log.d("ThetaZero", "PtpIpLoader.loadInBackground retry to connect");
                    try {
                        Thread.sleep(4000);
                    } catch (Exception e) {
                        // ignore
                    }
                }
            }
            // Code 0 reports the network step done; code -1 below reports a refused connection.
            messageListener.onMessage(0, getContext().getResources().getString(R.string.connection_established));
            try {
                // The bind is awaited in 3000 ms slices, so a screen-off pause, a cancel or a
                // stopped application is noticed between slices.
                while (!bindLatch.block(3000)) {
                    screenGate.block();
                    if (cancelled || !application.isRunning()) {
                        Log.d("ThetaZero", "PtpIpLoader.loadInBackground: abandoned");
                        return null;
                    }
                }
                // A stub that was lost or failed to initialize ends the load with the refused
                // message.
                if (ptpIp == null || !ptpIp.initialize()) {
                    messageListener.onMessage(-1, getContext().getResources().getString(R.string.connection_refused));
                    return null;
                }
                // The device info is kept both here, for getDeviceInfo, and on the application.
                deviceInfo = application.deviceInfo = ptpIp.getDeviceInfo();
                Log.d("ThetaZero", "GetDeviceInfo: " + deviceInfo);
                ptpIp.openSession();
                ptpIp.setTimeout(1800);
            } catch (Exception e) {
                // Without device info, session and timeout the stub is no loaded result.
                e.printStackTrace();
                return null;
            }
            Log.d("ThetaZero", "PtpIpLoader.loadInBackground finished");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            getContext().unregisterReceiver(receiver);
        }
        return ptpIp;
    }
}
