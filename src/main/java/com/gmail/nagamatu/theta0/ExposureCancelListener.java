package com.gmail.nagamatu.theta0;

import android.content.DialogInterface;

/**
 * Passes cancel on to the host unchanged.
 */
class ExposureCancelListener implements
		android.content.DialogInterface.OnClickListener {
	final ExposureDialog dialog;
	ExposureCancelListener(ExposureDialog d) {
		dialog = d;
	}
	@Override
	public void onClick(DialogInterface d, int i) {
		// Send the negative button event back to the host
		// activity
		dialog.listener.onDialogNegativeClick(dialog);
	}
}
