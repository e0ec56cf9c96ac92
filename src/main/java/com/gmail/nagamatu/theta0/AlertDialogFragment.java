/*
 * A dialog fragment that shows an alert with a given title and message and a single close button.
 * The text travels through the fragment arguments, so it is read back when the dialog is built.
 * The host activity must implement AlertDialogListener.
 */
package com.gmail.nagamatu.theta0;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * The activity is cast to the listener type when the fragment attaches, and the close button's
 * click handler gets this fragment.
 */
public class AlertDialogFragment extends DialogFragment {
	AlertDialogListener listener;

	/**
	 * The title and message are stored as arguments instead of fields, so onCreateDialog can read
	 * them again after the fragment is recreated.
	 */
	public static AlertDialogFragment newInstance(String title, String messageText) {
		AlertDialogFragment fragment = new AlertDialogFragment();
		Bundle args = new Bundle();
		args.putString("title", title);
		args.putString("message", messageText);
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	    try {
	        // If the activity does not implement AlertDialogListener, attaching fails at once with
	        // a message that names the activity.
	        this.listener = (AlertDialogListener)activity;
	    } catch (ClassCastException e) {
	        throw new ClassCastException(activity.toString() + " must implement AlertDialogListener");
	    }
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Both values come from newInstance, so a fragment built any other way has no arguments
		// here.
		String title = getArguments().getString("title");
		String message = getArguments().getString("message");
		
		return new AlertDialog
			.Builder(getActivity())
			.setIcon(R.drawable.ic_dialog_alert_holo_dark)
			.setTitle(title)
			.setMessage(message)
			.setPositiveButton(R.string.close, new PositiveClickListener(this))
			.create();
	}
}
