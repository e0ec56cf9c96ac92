/*
 * Posted on the fragment's handler when the loader delivers no camera API. It shows an alert with
 * the connection-refused title and message, then hides the progress bar.
 */
package com.gmail.nagamatu.theta0;

import android.support.v4.app.DialogFragment;
import android.view.View;

class ConnectionRefusedRunnable implements Runnable {
	final ControlSectionFragment fragment;
	ConnectionRefusedRunnable(ControlSectionFragment f) {
		fragment = f;
	}
	public void run() {
		DialogFragment dialogFragment = AlertDialogFragment.newInstance(
			fragment.getResources().getString(R.string.connection_refused), 
			fragment.getResources().getString(R.string.connection_refused_message));
		dialogFragment.show(fragment.getActivity().getSupportFragmentManager(), "AlertDialog");
		// startLoader made this bar visible; hiding it here ends the wait on a refused connection.
		View progressBar = fragment.getActivity().findViewById(R.id.progress);
		progressBar.setVisibility(View.GONE);
	}														
}
