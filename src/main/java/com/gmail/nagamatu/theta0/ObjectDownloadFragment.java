/*
 * A dialog that shows an object's file name and thumbnail. When the object has no media URI yet,
 * it downloads the object from the camera through an ObjectDownloadTask, whose progress fills the
 * bar. onAttach runs first and captures the application and the host as a capture listener; the
 * view callbacks and the task use both later. The handle comes from the "handle" argument and is
 * read in onCreateView, before onViewCreated uses it.
 */
package com.gmail.nagamatu.theta0;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

public class ObjectDownloadFragment extends android.support.v4.app.DialogFragment {
    CaptureListener listener;
    ProgressBar progressBar;
    ObjectDownloadTask downloadTask;
    private ThetaApplication app;
    private int handle;

    public ObjectDownloadFragment() {
        listener = null;
        Log.d("ThetaZero", "ObjectDownloadFragment");
    }

    public static void openInGallery(Context context, ThetaApplication app, String uri) {
        try {
            // The image URI is sent with ACTION_SEND and the image/jpeg type to one named activity
            // in another package, together with a "kick_gallary" flag.
            Intent intent = new Intent( android.content.Intent.ACTION_SEND) ;
            intent.setClassName("com.gmail.nagamatu.thetasphere", "com.gmail.nagamatu.thetasphere.MainActivity");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra( Intent.EXTRA_STREAM, Uri.parse(uri) ) ;
            intent.setType( "image/jpeg" ) ;
            intent.putExtra("kick_gallary", true);
            context.startActivity( intent ) ;
        } catch ( Exception e ) {
            // The sphere viewer could not be started; fall back to the browse page's handling
            BrowsePageFragment.viewObject(context, app, uri);
        }
    }

    public View onCreateView(LayoutInflater layoutinflater, ViewGroup viewgroup, Bundle bundle) {
        // Kept in a field because onViewCreated reads the same handle after this method returns.
        handle = getArguments().getInt("handle");
        View view = layoutinflater.inflate(R.layout.download_dialog, viewgroup, false);
        progressBar = (ProgressBar)view.findViewById(R.id.progress);
        PTPIP_ObjectInfo objinfo = app.getObjectInfo(handle);
        ((TextView)view.findViewById(R.id.download_title)).setText(objinfo.filename);
        ((Button)view.findViewById(R.id.button_cancel)).setOnClickListener(new CancelDownloadClickListener(this));
        return view;
    }

    public void onAttach(Activity activity) {
        Log.d("ThetaZero", "ObjectDownloadFragment#onAttach");
        super.onAttach(activity);
        try {
            // If the host does not implement CaptureListener, listener stays null and the
            // download-finished callback is skipped instead of failing.
            listener = (CaptureListener)activity;
        }
        catch (Exception exception) {
            listener = null;
            exception.printStackTrace();
        }
        app = (ThetaApplication)activity.getApplication();
    }

    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setStyle(STYLE_NO_TITLE, 0);
    }

    public void onViewCreated(View view, Bundle bundle) {
        Log.d("ThetaZero", "ObjectDownloadFragment#onVeiwCreated");
        super.onViewCreated(view, bundle);
        String objectUri = app.getObjectUri(handle);
        // The title view is looked up from the window's root, not the inflated layout, and may be
        // absent, which is why it is null-checked.
        TextView textview = (TextView)view.getRootView().findViewById(android.R.id.title);
        if(textview != null) {
            textview.setText(getActivity().getResources().getString(R.string.title_dialog_download));
        }
        ((ImageView)view.findViewById(R.id.thumbnail)).setImageURI(Uri.parse((new StringBuilder()).append("file://").append(app.getThumbPath(handle)).toString()));
        // Downloads only when there is no media URI for the handle yet; otherwise the progress
        // bar is just hidden.
        if (objectUri == null) {
            // The task reference is kept so that the cancel button can stop the task.
            downloadTask = (ObjectDownloadTask)new ObjectDownloadTask(this, app).execute(new Integer[] {handle});
        } else {
            progressBar.setVisibility(View.GONE);
        }
    }
}
