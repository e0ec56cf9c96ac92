/*
 * Labels picker position value with the exposure value at the same index of ExposureDialog's
 * static array.
 */
package com.gmail.nagamatu.theta0;

import android.widget.NumberPicker;

class ExposureFormatter implements NumberPicker.Formatter {
	@Override
	public String format(int value) {
		return String.valueOf(ExposureDialog.exposureValues[value]);
	}
}
