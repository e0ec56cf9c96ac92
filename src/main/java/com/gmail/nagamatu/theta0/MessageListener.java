/*
 * Receives numbered text messages and forwards the text to the activity's UI thread through
 * ShowMessageRunnable. Messages that arrive after the fragment has lost its activity are dropped.
 */
package com.gmail.nagamatu.theta0;

import android.app.Activity;
import android.util.Log;

class MessageListener extends MessageListenerStub {
	final ControlSectionFragment fragment;
	MessageListener(ControlSectionFragment f) {
		fragment = f;
	}
	@Override
	public void onMessage(int id,String message) {
		Log.d("ThetaZero","Binder#onMesasge: "+id+": "+message);
		try {
			Activity activity = fragment.getActivity();
			if (activity != null) {
				activity.runOnUiThread(new ShowMessageRunnable(this,activity,message));
			}
		} catch (Exception e) {
			
		}
	}
}
