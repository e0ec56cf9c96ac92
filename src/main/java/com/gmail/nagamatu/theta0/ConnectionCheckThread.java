/*
 * Runs one reachability check off the UI thread. If the application reports the camera
 * unreachable, it posts a ReconnectRunnable to the fragment's handler so the reconnect decision
 * runs there.
 */
package com.gmail.nagamatu.theta0;

import android.util.Log;

class ConnectionCheckThread extends Thread {
	final ControlSectionFragment fragment;
	private final ThetaApplication application;
	ConnectionCheckThread(ControlSectionFragment f,ThetaApplication a) {
		super();
		fragment = f;
		application = a;
	}
	public void run() {
		if (!application.isThetaReachable()) {
			Log.w("ThetaZero","Lost connection");
			fragment.handler.post(new ReconnectRunnable(this));
		}
	}
}
