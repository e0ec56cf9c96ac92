package com.gmail.nagamatu.theta0;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start: builds MainActivity in Robolectric, the app's host here, as Android does, lets the
 * main looper run for a few seconds and prints what the screen then shows.
 * Run it with: mvn -q test -Dtest=StartApp
 */
@RunWith(LocalCameraRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The loop runs for 10 seconds of wall-clock time. Each pass runs whatever other threads
        // have posted to the main looper in the meantime.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        ActionBar bar = activity.getActionBar();
        for (int i = 0; i < bar.getTabCount(); i++) {
            System.out.println("tab " + i + ": " + bar.getTabAt(i).getText());
        }
        System.out.println("status: " + ((TextView) activity.findViewById(R.id.message)).getText());
        // getLatestAlertDialog gives null when no dialog was shown and may give one already
        // dismissed, hence both checks.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog: " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
        }
    }
}
