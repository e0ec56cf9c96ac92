/*
 * Callback a dialog uses to report that it was dismissed, passing the dismissed dialog fragment.
 */
package com.gmail.nagamatu.theta0;

public interface AlertDialogListener {
    void onDialogDismissed(android.support.v4.app.DialogFragment fragment);
}
