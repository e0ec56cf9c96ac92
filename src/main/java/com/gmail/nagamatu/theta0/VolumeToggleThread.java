/*
 * Reads the shutter volume off the UI thread and sets it to 100 if it was 0, otherwise to 0. It
 * then posts VolumeIconRunnable with the old level so the icon shows the new state. A
 * RemoteException on either call skips the icon update.
 */
package com.gmail.nagamatu.theta0;

import android.os.RemoteException;
import android.widget.ImageButton;

class VolumeToggleThread extends Thread {
	final ControlSectionFragment fragment;
	private final ImageButton volumeButton;
	VolumeToggleThread(ControlSectionFragment f,ImageButton b) {
		fragment = f;
		volumeButton = b;
	}
	public void run() {
		try {
			int volume = fragment.cameraApi.getShutterVolume();
			fragment.cameraApi.setShutterVolume(
					volume == 0 ? 100 : 0); // volume toggle
			fragment.handler.post(new VolumeIconRunnable(this,volumeButton,volume));
		} catch (RemoteException e) {
			e.printStackTrace();
		}		
	}
}
