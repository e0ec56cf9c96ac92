/*
 * Drives the Browse tab of a connected MainActivity against a CameraStandIn holding two JPEGs and
 * a MediaStoreStandIn registered under the media authority. Most tests go through browse(), which
 * connects, selects tab 1 and waits until the adapter lists both pictures. download() then clicks
 * handle 1 and waits both for its content URI and for the ObjectDownload fragment to close. Grid
 * order is not assumed, so position() turns a handle into its row. The last three tests build the
 * activity or adapter themselves and call BrowseHandler, ThetaApplication and ThetaListAdapter
 * directly.
 */
package com.gmail.nagamatu.theta0;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import camera.CameraStandIn;
import mediastore.MediaStoreStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.Color;
import java.io.File;

@RunWith(LocalCameraRunner.class)
public class BrowsePageTest {
    CameraStandIn camera;
    MediaStoreStandIn mediaStore;
    MainActivity activity;
    ThetaApplication app;
    BrowsePageFragment browse;
    GridView grid;

    @Before
    public void start() throws Exception {
        // Two pictures, so browse() waits for a count of two; camera.pictures and camera.dates are
        // later read by handle.
        camera = new CameraStandIn(CameraStandIn.jpeg(64, 32, Color.RED), CameraStandIn.jpeg(640, 320, Color.GREEN));
        mediaStore = Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
    }

    @After
    public void stop() throws Exception {
        // Runs after each test, pass or fail, so no CameraStandIn is left running into the next
        // test.
        camera.stop();
    }

    /** Connected, with the Browse tab selected and its grid filled. */
    void browse() throws Exception {
        activity = SignedApp.connected();
        app = (ThetaApplication) activity.getApplication();
        browse = SignedApp.browse(activity);
        activity.getActionBar().selectTab(activity.getActionBar().getTabAt(1));
        // Runs the main looper until both pictures are listed, failing after 20 seconds.
        SignedApp.idleUntil(() -> browse.adapter.getCount() == 2);
        grid = (GridView) activity.findViewById(R.id.gridView);
    }

    int position(int handle) {
        // Assumes exactly two rows: returns 0 when the first row holds the handle, otherwise 1.
        return browse.adapter.getItem(0).info.objectHandle == handle ? 0 : 1;
    }

    /** Downloads picture 1 through its grid item and returns its content URI. */
    String download() throws Exception {
        grid.performItemClick(null, position(1), 0);
        // Waits for both the recorded URI and the closed dialog, so later clicks and intent checks
        // see the finished download.
        SignedApp.idleUntil(() -> app.getObjectUri(1) != null && activity.getSupportFragmentManager().findFragmentByTag("ObjectDownload") == null);
        return app.getObjectUri(1);
    }

    @Test
    public void browseShowsTheCamerasPictures() throws Exception {
        browse();
        View item = browse.adapter.getView(position(1), null, grid);
        String date = camera.dates.get(1);
        assertEquals("R0010001.JPG", ((TextView) item.findViewById(R.id.filename)).getText().toString());
        // For a date such as 20140101T120000 the expected text is 2014/01/01 12:00: characters
        // 0-4, 4-6 and 6-8 give the date, and 9-11 and 11-13 give hours and minutes after the T.
        assertEquals(date.substring(0, 4) + "/" + date.substring(4, 6) + "/" + date.substring(6, 8) + " "
                + date.substring(9, 11) + ":" + date.substring(11, 13),
                ((TextView) item.findViewById(R.id.datetime)).getText().toString());
        // Reads the bitmap inside the grid image's BitmapDrawable; handle 1's thumbnail is
        // expected to be 16 pixels wide.
        assertEquals(16, ((android.graphics.drawable.BitmapDrawable) ((ImageView) item.findViewById(R.id.image)).getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void downloadSavesScansAndOpensThePicture() throws Exception {
        browse();
        String uri = download();

        // The saved name joins T, the camera's serial number and the camera file name, in the
        // public Pictures directory; its length must equal the camera's bytes for handle 1.
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "T" + CameraStandIn.SERIAL_NUMBER + "R0010001.JPG");
        assertEquals(camera.pictures.get(1).length, saved.length());
        // The media store holds the file's absolute path, showing the file was scanned.
        assertTrue(mediaStore.files.containsValue(saved.getAbsolutePath()));
        // After saving, the app starts an activity whose EXTRA_STREAM is the recorded URI, and the
        // grid item's title becomes that URI as well.
        Intent viewer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Uri.parse(uri), viewer.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(uri, browse.adapter.getItem(position(1)).title);
    }

    @Test
    public void cancelClosesTheDownload() throws Exception {
        browse();
        // Handle 2 is not downloaded here, so the click opens the ObjectDownload dialog;
        // executePendingTransactions makes the fragment findable at once.
        grid.performItemClick(null, position(2), 0);
        activity.getSupportFragmentManager().executePendingTransactions();
        ObjectDownloadFragment dialog = (ObjectDownloadFragment) activity.getSupportFragmentManager().findFragmentByTag("ObjectDownload");
        dialog.getView().findViewById(R.id.button_cancel).performClick();
        // Idling lets the cancel's dismissal run before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(dialog.downloadTask.isCancelled());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("ObjectDownload"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void tappingADownloadedPictureViewsIt() throws Exception {
        browse();
        String uri = download();
        // Clears the intent started by the download, so the next read sees only the one from the
        // second click.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();

        // A click on a picture already downloaded opens it directly as ACTION_VIEW of image/jpeg
        // data at the stored URI.
        grid.performItemClick(null, position(1), 0);
        Intent viewer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals(Uri.parse(uri), viewer.getData());
        assertEquals("image/jpeg", viewer.getType());
    }

    AlertDialog longPress(int handle) {
        // Calls the grid's long-click listener directly, then idles so the confirmation
        // AlertDialog is shown and can be fetched as the latest one.
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, position(handle), 0);
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void removeDeletesThePictureAndCancelKeepsIt() throws Exception {
        browse();
        String uri = download();

        // The negative button closes the dialog without deleting: both rows and the camera's
        // picture remain.
        longPress(1).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, browse.adapter.getCount());
        assertTrue(camera.pictures.containsKey(1));

        // The positive button deletes both on the camera and locally: the row, the object info,
        // the handle and the media-store entry all go.
        longPress(1).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SignedApp.idleUntil(() -> browse.adapter.getCount() == 1);
        assertFalse(camera.pictures.containsKey(1));
        assertNull(app.getObjectInfo(1));
        assertFalse(app.getObjectHandles().contains(1));
        assertTrue(mediaStore.files.isEmpty());
        assertNotNull(uri);
    }

    /**
     * Builds a message with what set to 2 and a handle; a position of 0 or more is added as the
     * row to insert at, a negative one leaves that key out.
     */
    void show(BrowseHandler handler, int handle, int position) {
        Bundle bundle = new Bundle();
        bundle.putInt("handle", handle);
        if (position >= 0) {
            bundle.putInt("position", position);
        }
        Message message = Message.obtain();
        message.what = 2;
        message.setData(bundle);
        handler.handleMessage(message);
    }

    @Test
    public void browseHandlerSkipsShownAndStartAndPutsFirstWhenTold() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        app = (ThetaApplication) activity.getApplication();
        browse = SignedApp.browse(activity);
        for (int handle = 1; handle <= 3; handle++) {
            // Registers infos for handles 1 to 3, named R0010001.JPG to R0010003.JPG, so the
            // handler has an item for each.
            app.putObjectInfo(handle, SignedApp.objectInfo(handle, 0x3801, "R001000" + handle + ".JPG", "20140101T120000"));
        }
        BrowseHandler handler = new BrowseHandler(browse);

        // Trace: handle -1 adds nothing, 1 and 2 append, the second 1 is skipped as already shown,
        // and 3 with position 0 goes in front, giving 3, 1, 2.
        show(handler, -1, -1);
        show(handler, 1, -1);
        show(handler, 2, -1);
        show(handler, 1, -1);
        show(handler, 3, 0);
        assertEquals(3, browse.adapter.getCount());
        assertEquals(3, browse.adapter.getItem(0).info.objectHandle);
        assertEquals(1, browse.adapter.getItem(1).info.objectHandle);
        assertEquals(2, browse.adapter.getItem(2).info.objectHandle);
    }

    @Test
    public void fileNameLeadingOutOfItsFolderGivesNoFile() {
        app = (ThetaApplication) RuntimeEnvironment.getApplication();
        // A file name starting with ../ would point outside the Pictures directory.
        app.putObjectInfo(7, SignedApp.objectInfo(7, 0x3801, "../R0010007.JPG", "20140101T120000"));

        assertNull(app.saveThumb(7, new byte[] {1}));
        assertNull(app.saveObject(7, new byte[] {1}));
        // Nothing may appear in the parent of the Pictures directory.
        assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getParentFile(), "R0010007.JPG").exists());
    }

    @Test
    public void unparsableCaptureDateIsShownAsGiven() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Built on a plain list with no camera; the loader gets null for its last two arguments.
        ThetaListAdapter adapter = new ThetaListAdapter(activity, R.layout.row_grid, new java.util.ArrayList<ObjectBitmapLoader>());
        adapter.add(new ObjectBitmapLoader(SignedApp.objectInfo(1, 0x3801, "R0010001.JPG", "last summer"), null, null));

        View item = adapter.getView(0, null, null);
        // A date that cannot be parsed is shown unchanged instead of being formatted.
        assertEquals("last summer", ((TextView) item.findViewById(R.id.datetime)).getText().toString());
    }
}
