/*
 * Handles the removal dialog's negative button by only dismissing the dialog, which leaves the
 * camera object untouched.
 */
package com.gmail.nagamatu.theta0;

import android.content.DialogInterface;

class CancelRemovalClickListener implements android.content.DialogInterface.OnClickListener {
    final ObjectRemovalFragment fragment;

    CancelRemovalClickListener(ObjectRemovalFragment objectremovalfragment) {
        fragment = objectremovalfragment;
    }

    public void onClick(DialogInterface dialoginterface, int which) {
        fragment.dismiss();
    }
}
