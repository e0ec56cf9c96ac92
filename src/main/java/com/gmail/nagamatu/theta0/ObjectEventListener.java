/*
 * Receives camera events for the fragment and keeps only the low 16 bits of each code. Code 0x400d
 * triggers checkObjectUpdate; every other code is only logged.
 */
package com.gmail.nagamatu.theta0;

import android.util.Log;

class ObjectEventListener extends PTPIPEventListenerStub {
	final ControlSectionFragment fragment;
	ObjectEventListener(ControlSectionFragment f) {
		fragment = f;
	}
	@Override
	public void onEvent(int eventCode, int eventParam) {
		Log.d("ThetaZero",
			"ControlSectionFragment#onEvent: "
			+String.format("0x%04x", eventCode)
			+", "
			+String.format("0x%08x", eventParam));
		switch (0xffff & eventCode) {
			case 0x400d:
				fragment.checkObjectUpdate();
				break;
		}
	}
	
}
