/*
 * Handles the dialog's OK button. It converts the picker's current position to an exposure value
 * through the static array and passes that value to the host's listener.
 */
package com.gmail.nagamatu.theta0;

import android.content.DialogInterface;
import android.widget.NumberPicker;

class ExposureOkListener implements DialogInterface.OnClickListener {
	final ExposureDialog dialog;
	private final NumberPicker picker;
	ExposureOkListener(ExposureDialog d, NumberPicker p) {
		dialog = d;
		picker = p;
	}
	@Override
	public void onClick(DialogInterface d, int which) {
		// Send the positive button event back to the host activity
		dialog.listener.onDialogPositiveClick(dialog,ExposureDialog.exposureValues[picker.getValue()]);
	}
}
