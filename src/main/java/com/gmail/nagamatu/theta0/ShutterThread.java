/*
 * Triggers the camera shutter off the UI thread and logs before and after. A RemoteException is
 * printed, and the done line is still logged.
 */
package com.gmail.nagamatu.theta0;

import android.os.RemoteException;
import android.util.Log;

class ShutterThread extends Thread {
	final ControlSectionFragment fragment;
	ShutterThread(ControlSectionFragment f) {
		super();
		fragment = f;
	}
	public void run() {
		Log.d("ThetaZero","onClick: ShutterButton");
		try {
			fragment.cameraApi.initiateShutter();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		Log.d("ThetaZero","onClick: ShutterButton: Done");
	}

}
