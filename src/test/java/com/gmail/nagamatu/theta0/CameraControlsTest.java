/*
 * Exercises the Control page's camera actions (shutter, shutter volume, exposure bar and exposure
 * dialog) against a CameraStandIn started with one red picture, then calls ObjectEventListener,
 * registerObject and ExposureDialog directly. Most tests connect through SignedApp.connected() and
 * use idleUntil until the camera's recorded state and the views agree.
 */
package com.gmail.nagamatu.theta0;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.SeekBar;

import camera.CameraStandIn;
import mediastore.MediaStoreStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.Color;

@RunWith(LocalCameraRunner.class)
public class CameraControlsTest {
    CameraStandIn camera;

    @Before
    public void start() throws Exception {
        // One picture to start, so a shutter press brings the camera's count to two.
        camera = new CameraStandIn(CameraStandIn.jpeg(64, 32, Color.RED));
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
    }

    @After
    public void stop() throws Exception {
        camera.stop();
    }

    @Test
    public void shutterTakesAPictureThatComesFirstInTheGrid() throws Exception {
        MainActivity activity = SignedApp.connected();
        ThetaApplication app = (ThetaApplication) activity.getApplication();
        BrowsePageFragment browse = SignedApp.browse(activity);

        activity.findViewById(R.id.shutterButton).performClick();
        // The grid is read without selecting the Browse tab; it gains a row once the new picture
        // is registered.
        SignedApp.idleUntil(() -> browse.adapter.getCount() > 0);

        assertEquals(2, camera.pictures.size());
        int taken = browse.adapter.getItem(0).info.objectHandle;
        // The new handle is on the camera and is not handle 1, the picture already there.
        assertTrue(camera.pictures.containsKey(taken) && taken != 1);
        assertEquals(0x3801, app.getObjectInfo(taken).objectFormat);
        // A thumbnail path shows a thumbnail was fetched for this format, unlike the 0x3001 case
        // below.
        assertNotNull(app.getThumbPath(taken));
    }

    @Test
    public void volumeButtonTogglesTheShutterVolume() throws Exception {
        camera.volume = 0;
        MainActivity activity = SignedApp.connected();
        ImageView volume = (ImageView) activity.findViewById(R.id.volume);

        volume.performClick();
        // Each click flips the camera volume between 0 and 100 and swaps the icon between no_sound
        // and volume.
        SignedApp.idleUntil(() -> camera.volume == 100 && ControlPageTest.icon(volume) == R.drawable.volume);
        volume.performClick();
        SignedApp.idleUntil(() -> camera.volume == 0 && ControlPageTest.icon(volume) == R.drawable.no_sound);
    }

    @Test
    public void exposureBarAndDialogSetTheExposure() throws Exception {
        MainActivity activity = SignedApp.connected();
        SeekBar bar = (SeekBar) activity.findViewById(R.id.exposure_bar);

        // The user moves the bar one key step from 0 EV at progress 6.
        bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        // The camera receives 300 for that single step.
        SignedApp.idleUntil(() -> camera.exposure == 300);

        activity.findViewById(R.id.exposure).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((NumberPicker) dialog.findViewById(R.id.picker)).setValue(11);
        // Picker value 11 reaches the camera as -1700, and the bar follows to progress 1.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SignedApp.idleUntil(() -> camera.exposure == -1700);
        assertEquals(1, bar.getProgress());
    }

    @Test
    public void onlyCaptureCompleteInTheLow16BitsReadsTheObjectsAgain() throws Exception {
        MainActivity activity = SignedApp.connected();
        ThetaApplication app = (ThetaApplication) activity.getApplication();
        // The listener wraps the connected Control fragment, and the handles are emptied first so
        // a re-read can be seen.
        ObjectEventListener listener = new ObjectEventListener(SignedApp.control(activity));

        app.setObjectHandles(new int[0]);
        // Neither 0x4002 nor 0x400D0000, which carries 0x400D only in its high 16 bits, triggers a
        // re-read.
        listener.onEvent(0x4002, 1);
        listener.onEvent(0x400D0000, 1);
        assertTrue(app.getObjectHandles().isEmpty());
        // 0x0007400D has 0x400D in its low 16 bits, so the handles are read again and include 1;
        // the upper bits are ignored.
        listener.onEvent(0x0007400D, 0);
        assertTrue(app.getObjectHandles().contains(1));
    }

    @Test
    public void registerObjectFetchesNoThumbnailForOtherFormats() throws Exception {
        MainActivity activity = SignedApp.connected();
        ThetaApplication app = (ThetaApplication) activity.getApplication();
        // With format 0x3001 registered for handle 1, registerObject leaves the thumbnail path
        // null.
        app.putObjectInfo(1, SignedApp.objectInfo(1, 0x3001, "R0010001.JPG", "20140101T120000"));

        SignedApp.control(activity).registerObject(app, 1);
        assertNull(app.getThumbPath(1));
    }

    @Test
    public void exposurePickerStartsOnTheCurrentValue() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Pairs of starting exposure and expected picker value: 700 starts at 4, 500 at 6.
        int[][] starts = {{700, 4}, {500, 6}};
        for (int[] start : starts) {
            ExposureDialog exposureDialog = new ExposureDialog();
            Bundle args = new Bundle();
            args.putInt("exposure", start[0]);
            exposureDialog.setArguments(args);
            // A separate tag per value keeps both dialogs on the fragment manager; idling shows
            // each before the latest dialog is read.
            exposureDialog.show(activity.getSupportFragmentManager(), "ExposureDialog" + start[0]);
            shadowOf(Looper.getMainLooper()).idle();
            NumberPicker picker = (NumberPicker) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.picker);
            assertEquals(start[1], picker.getValue());
        }
    }
}
