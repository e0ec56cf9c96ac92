/*
 * Runs once after connecting, off the UI thread. It reads the camera's object handles, shutter
 * volume, battery level and exposure, stores the handles in the application and the exposure in
 * the fragment, then posts UpdateControlsRunnable to apply them. Any failure drops the whole
 * update silently, so the controls stay hidden.
 */
package com.gmail.nagamatu.theta0;

import android.util.Log;

class LoadStatusThread extends Thread {
	final ControlSectionFragment fragment;
	LoadStatusThread(ControlSectionFragment f) {
		super();
		fragment = f;
	}
	public void run() {
		if (fragment.cameraApi != null) {
			try {
				int[] objectHandles = fragment.cameraApi.getObjectHandles();
				ThetaApplication theta = ((ThetaApplication)fragment.getActivity().getApplication());
				theta.setObjectHandles(objectHandles);
				int volume = fragment.cameraApi.getShutterVolume();
				int battery = fragment.cameraApi.getBatteryLevel();
				// Written before the post so UpdateControlsRunnable can read it when placing the
				// seek bar.
				fragment.exposure = fragment.cameraApi.getExposure();
				Log.d("ThetaZero","volume: "+volume+" battery: "+battery+" exposure: "+fragment.exposure);
				fragment.handler.post(new UpdateControlsRunnable(this,volume,battery));
			} catch (Exception e) {
			}
		}
	}

}
