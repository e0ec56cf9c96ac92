/*
 * Sends one exposure value to the camera off the UI thread. A RemoteException is printed, and the
 * fragment's stored exposure keeps the value already set.
 */
package com.gmail.nagamatu.theta0;

import android.os.RemoteException;

class SetExposureThread extends Thread {
	final ControlSectionFragment fragment;
	private final int exposureValue;
	SetExposureThread(ControlSectionFragment f,int value) {
		super();
		fragment = f;
		exposureValue = value;
	}
	public void run() {
		try {
			fragment.cameraApi.setExposure(exposureValue);
		} catch (RemoteException e) {
			e.printStackTrace();
		}		
	}
}
