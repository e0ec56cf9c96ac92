/*
 * Updates the volume button on the handler after a toggle. The volume field holds the level read
 * before the toggle, so 0 means sound is now on and shows the volume icon.
 */
package com.gmail.nagamatu.theta0;

import android.widget.ImageButton;

class VolumeIconRunnable implements Runnable {
	private final ImageButton button;
	private final int volume;
	final VolumeToggleThread thread;
	VolumeIconRunnable(VolumeToggleThread t,ImageButton b,int v) {
		thread = t;
		button = b;
		volume = v;
	}
	public void run() {
		button.setImageResource(
			volume == 0 ? R.drawable.volume : R.drawable.no_sound);
	}
}
