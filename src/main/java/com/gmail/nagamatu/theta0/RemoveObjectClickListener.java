/*
 * Handles the removal dialog's positive button by starting a separate thread for the delete, so
 * the camera call runs off the click handler. It then dismisses the dialog at once without
 * waiting.
 */
package com.gmail.nagamatu.theta0;

import android.content.DialogInterface;

class RemoveObjectClickListener implements android.content.DialogInterface.OnClickListener {
    final ObjectRemovalFragment fragment;
    private final ThetaApplication app;
    private final int handle;

    RemoveObjectClickListener(ObjectRemovalFragment objectremovalfragment, ThetaApplication thetaapplication, int handle) {
        fragment = objectremovalfragment;
        app = thetaapplication;
        this.handle = handle;
    }

    public void onClick(DialogInterface dialoginterface, int which) {
        (new RemoveObjectThread(this, app, handle)).start();
        fragment.dismiss();
    }
}
