/*
 * Checks the Control page: once connected it shows the CameraStandIn's battery of 57, silent
 * volume and exposure of 700 and opens a session with timeout 1800, and with no service bound it
 * shows a refusal dialog whose close restarts the loader. The remaining tests call
 * ControlSectionFragment, ReconnectRunnable and PtpIpReceiver directly, without connecting, to
 * check the exposure mapping, the battery icons, the reconnect rule and the screen gate.
 */
package com.gmail.nagamatu.theta0;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import camera.CameraStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Method;

@RunWith(LocalCameraRunner.class)
public class ControlPageTest {
    CameraStandIn camera;

    @Before
    public void startCamera() throws Exception {
        camera = new CameraStandIn();
        camera.battery = 57;
        camera.volume = 0;
        camera.exposure = 700;
    }

    @After
    public void stopCamera() throws Exception {
        camera.stop();
    }

    /**
     * Returns the resource id that the ImageView's current drawable was created from;
     * CameraControlsTest uses it too.
     */
    static int icon(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void connectsAndShowsTheCameraState() throws Exception {
        MainActivity activity = SignedApp.connected();

        // Battery 57 shows battery_c50, volume 0 shows no_sound and exposure 700 sits at bar
        // progress 8.
        assertEquals(R.drawable.battery_c50, icon((ImageView) activity.findViewById(R.id.battery)));
        assertEquals(R.drawable.no_sound, icon((ImageView) activity.findViewById(R.id.volume)));
        assertEquals(8, ((SeekBar) activity.findViewById(R.id.exposure_bar)).getProgress());
        assertEquals("Connection established", ((TextView) activity.findViewById(R.id.message)).getText().toString());
        assertTrue(camera.sessionOpened);
        assertEquals(1800, camera.timeout);
        assertEquals(CameraStandIn.SERIAL_NUMBER, ((ThetaApplication) activity.getApplication()).deviceInfo.serialNumber);
    }

    @Test
    public void refusalDialogCloseStartsTheLoaderAgain() throws Exception {
        // No service is bound here, and the page shows the "Connection refused" dialog.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        SignedApp.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Connection refused", shadowOf(dialog).getTitle().toString());
        ControlLoader refused = SignedApp.control(activity).loader;

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Closing the dialog replaces the loader with a new one.
        assertNotSame(refused, SignedApp.control(activity).loader);
    }

    @Test
    public void exposureBarMapsBothWays() throws Exception {
        ControlSectionFragment control = SignedApp.control(Robolectric.buildActivity(MainActivity.class).setup().get());
        // exposureProgressToValue is private, so it is reached by reflection.
        Method toValue = ControlSectionFragment.class.getDeclaredMethod("exposureProgressToValue", int.class);
        toValue.setAccessible(true);

        // Progress 0 gives -2000, 8 gives 700 and 12 gives 2000; 13 and -1 lie outside 0 to 12 and
        // give 0.
        assertEquals(-2000, toValue.invoke(control, 0));
        assertEquals(700, toValue.invoke(control, 8));
        assertEquals(2000, toValue.invoke(control, 12));
        assertEquals(0, toValue.invoke(control, 13));
        assertEquals(0, toValue.invoke(control, -1));
        // The other direction clamps: 500 falls on progress 8 like 700, -5000 on 0 and 5000 on 12.
        assertEquals(8, control.exposureValueToProgress(700));
        assertEquals(8, control.exposureValueToProgress(500));
        assertEquals(0, control.exposureValueToProgress(-5000));
        assertEquals(12, control.exposureValueToProgress(5000));
    }

    @Test
    public void batteryIconFollowsTheLevel() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ControlSectionFragment control = SignedApp.control(activity);
        ImageView battery = (ImageView) activity.findViewById(R.id.battery);
        // Levels 0 and 9 show battery_c00, 57 shows c50, 100 and 109 show c100, while 110, 120, -1
        // and -10 show battery_c_unknown.
        int[][] levels = {
            {0, R.drawable.battery_c00}, {9, R.drawable.battery_c00}, {57, R.drawable.battery_c50},
            {100, R.drawable.battery_c100}, {109, R.drawable.battery_c100},
            {110, R.drawable.battery_c_unknown}, {120, R.drawable.battery_c_unknown},
            {-1, R.drawable.battery_c_unknown}, {-10, R.drawable.battery_c_unknown}};
        for (int[] level : levels) {
            control.updateBatteryIcon(level[0]);
            assertEquals("level " + level[0], level[1], icon(battery));
        }
    }

    @Test
    public void lostConnectionReconnectsOnlyWhileSelected() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ControlSectionFragment control = SignedApp.control(activity);
        ReconnectRunnable reconnect = new ReconnectRunnable(
                new ConnectionCheckThread(control, (ThetaApplication) activity.getApplication()));
        ControlLoader loader = control.loader;

        // While the page is not selected, a run keeps the same loader; once selected, a run
        // replaces it.
        control.selected = false;
        reconnect.run();
        assertSame(loader, control.loader);
        control.selected = true;
        reconnect.run();
        assertNotSame(loader, control.loader);
    }

    @Test
    public void screenOffHoldsTheLoaderAndScreenOnLetsItGo() throws Exception {
        // A loader with null as its second argument is enough, since only its screenGate is used.
        ControlLoader loader = new ControlLoader(RuntimeEnvironment.getApplication(), null);
        PtpIpReceiver receiver = new PtpIpReceiver(loader);

        receiver.onReceive(RuntimeEnvironment.getApplication(), new Intent(Intent.ACTION_SCREEN_OFF));
        // A second thread blocks on the gate; still alive after 300 ms shows screen-off closed it,
        // and ending within 5 seconds after screen-on shows it opened.
        Thread waiting = new Thread(loader.screenGate::block);
        waiting.start();
        waiting.join(300);
        assertTrue(waiting.isAlive());
        receiver.onReceive(RuntimeEnvironment.getApplication(), new Intent(Intent.ACTION_SCREEN_ON));
        waiting.join(5000);
        assertFalse(waiting.isAlive());
    }
}
