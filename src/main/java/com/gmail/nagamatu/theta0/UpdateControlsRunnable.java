/*
 * Applies on the UI thread the status read by LoadStatusThread. It sets the volume icon, the
 * battery icon and the seek bar position, then reveals the controller that startLoader hid. With
 * no activity it skips everything, and any failure stops at that step, leaving the later controls
 * unchanged.
 */
package com.gmail.nagamatu.theta0;

import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;

class UpdateControlsRunnable implements Runnable {
	final LoadStatusThread thread;
	private final int volume;
	private final int battery;
	UpdateControlsRunnable(LoadStatusThread l,int v,int b) {
		thread = l;
		volume = v;
		battery = b;
	}
	public void run() {
		try {
			if (thread.fragment.getActivity() != null) {
				ImageButton volBtn = (ImageButton)thread.fragment.getActivity().findViewById(R.id.volume);
				// A zero volume shows the muted icon.
				volBtn.setImageResource(volume == 0 ? R.drawable.no_sound : R.drawable.volume);
				thread.fragment.updateBatteryIcon(battery);
				SeekBar exposureBar = (SeekBar)thread.fragment.getActivity().findViewById(R.id.exposure_bar);
				// Setting progress from code is not fromUser, so the exposure is not sent back to
				// the camera.
				exposureBar.setProgress(thread.fragment.exposureValueToProgress(thread.fragment.exposure));
				thread.fragment.getActivity().findViewById(R.id.controller).setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {}
	}
}
