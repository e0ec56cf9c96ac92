package com.gmail.nagamatu.theta0;

import android.app.Activity;
import android.widget.TextView;

/**
 * Sets the status text only if the view exists and the fragment is still added (isAdded).
 */
class ShowMessageRunnable implements Runnable {
	private final Activity activity;
	private final String message;
	final MessageListener listener;
	ShowMessageRunnable(MessageListener l, 
			Activity f,
			String m) {
		listener = l;
		activity = f;
		message = m;
	}
	@Override
	public void run() {
		TextView messageView
			= (TextView)activity.findViewById(R.id.message);
		if (messageView != null &&
				listener.fragment.isAdded()) {
			messageView.setText(message);
		}
	}
}
