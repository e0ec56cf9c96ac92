/*
 * Click handler for an AlertDialogFragment that reports the click to the owner's listener as a
 * dismissal of that dialog.
 */
package com.gmail.nagamatu.theta0;

import android.content.DialogInterface;

class PositiveClickListener implements DialogInterface.OnClickListener {
    final AlertDialogFragment owner;

    PositiveClickListener(AlertDialogFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        owner.listener.onDialogDismissed(owner);
    }
}
