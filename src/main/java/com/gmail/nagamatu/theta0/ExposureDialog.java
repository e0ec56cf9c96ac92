/*
 * Shows a NumberPicker over positions 0 to 12, labelled from the
 * exposure_compensation_value_in_string array. It starts at the position of the exposure passed in
 * the arguments. OK sends the picked value, and Cancel sends a negative click, both to the host
 * activity's NoticeDialogListener. The value array is static and reloaded on each attach so the
 * formatter and the OK listener can read it.
 */
package com.gmail.nagamatu.theta0;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;

public class ExposureDialog extends DialogFragment {
	NoticeDialogListener listener;
	/**
	 * Static so ExposureFormatter and ExposureOkListener can reach it; onAttach fills it before
	 * onCreateDialog runs.
	 */
	static int[] exposureValues;
	
	/**
	 * Picker positions follow the array order directly, unlike the reversed seek bar. An exposure
	 * that is not in the array falls back to position 6.
	 */
	private static int indexOfExposure(int v) {
		for (int i = 0; i < exposureValues.length ; i++) {
			if (v == exposureValues[i]) {
				return i;
			}
		}
		return 6;	//	default
	}
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Instantiate the NoticeDialogListener so we can send events to the host
            listener = (NoticeDialogListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement NoticeDialogListener");
        }
        exposureValues = getActivity().getResources().getIntArray(R.array.exposure_compensation_value);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    	LayoutInflater inflater = LayoutInflater.from(getActivity());
    	View v = inflater.inflate(R.layout.exposure_dialog, null);
    	NumberPicker picker = (NumberPicker)v.findViewById(R.id.picker);
    	picker.setMinimumHeight(0);
    	picker.setMaxValue(12);
    	// Reads the "exposure" argument that ControlSectionFragment.onClick supplies; a missing
    	// key reads as 0.
    	picker.setValue(indexOfExposure(getArguments().getInt("exposure")));
    	picker.setWrapSelectorWheel(false);
    	picker.setSelected(true);
    	picker.setFormatter(new ExposureFormatter());
    	// These displayed strings take precedence over the formatter's numeric labels.
    	picker.setDisplayedValues(getResources().getStringArray(R.array.exposure_compensation_value_in_string));
    	// A Long.MAX_VALUE interval keeps a long press from repeating the step.
    	picker.setOnLongPressUpdateInterval(Long.MAX_VALUE);
    	builder.setView(v);
        builder.setTitle(R.string.dialog_exposure_message)
               .setPositiveButton(R.string.ok, new ExposureOkListener(this,picker))
               .setNegativeButton(R.string.cancel, new ExposureCancelListener(this));
        // Create the AlertDialog object and return it
        return builder.create();
    }
}
