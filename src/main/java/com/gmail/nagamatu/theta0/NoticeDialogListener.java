package com.gmail.nagamatu.theta0;

import android.support.v4.app.DialogFragment;

/* The activity that creates an instance of this dialog fragment must
 * implement this interface in order to receive event callbacks.
 * Each method passes the DialogFragment in case the host needs to query it. */
public interface NoticeDialogListener {
    /**
     * The selection argument carries the chosen exposure value, not the picker index.
     */
    public void onDialogPositiveClick(DialogFragment dialog, int selection);
    public void onDialogNegativeClick(DialogFragment dialog);
}
