/*
 * Handles the download dialog's cancel button by cancelling the fragment's download task, if one
 * was started, and then dismissing the dialog.
 */
package com.gmail.nagamatu.theta0;

import android.view.View;

class CancelDownloadClickListener implements android.view.View.OnClickListener {
    final ObjectDownloadFragment fragment;

    CancelDownloadClickListener(ObjectDownloadFragment objectdownloadfragment) {
        fragment = objectdownloadfragment;
    }

    public void onClick(View view) {
        if (fragment.downloadTask != null) {
            fragment.downloadTask.cancel(true);
        }
        fragment.dismiss();
    }
}
