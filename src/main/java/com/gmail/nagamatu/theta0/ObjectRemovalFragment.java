/*
 * A confirmation dialog for deleting one camera object, showing its file name as the title and its
 * thumbnail in the body. The handle comes from the "handle" argument. The remove button starts a
 * background thread that calls removeObject, and cancel only dismisses the dialog. removeObject
 * asks the connection to delete the object and, on success, notifies the host activity through
 * CaptureListener.
 */
package com.gmail.nagamatu.theta0;

import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

public class ObjectRemovalFragment extends android.support.v4.app.DialogFragment {
    public ObjectRemovalFragment() {
        Log.d("ThetaZero", "ObjectRemovalFragment");
    }

    void removeObject(Activity activity, PtpipConnection connection, int handle) {
        // This runs on the removal thread; any failure, including a host that is not a
        // CaptureListener, is logged and swallowed.
        try {
            Log.d("ThetaZero", (new StringBuilder()).append("ObjectRemovalFragment#removeObject: ").append(String.format("0x%08x", new Object[] {
                Integer.valueOf(handle)
            })).toString());
            // The object leaves the grid only when the camera took the delete.
            if (connection.deleteObject(handle)) {
                ((CaptureListener)activity).onObjectRemoved(handle);
            }
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    public Dialog onCreateDialog(Bundle bundle) {
        ThetaApplication app = (ThetaApplication)getActivity().getApplication();
        int handle = getArguments().getInt("handle");
        // objinfo is dereferenced for both the log line and the title, so the handle must have
        // known object info.
        PTPIP_ObjectInfo objinfo = app.getObjectInfo(handle);
        Log.d("ThetaZero", (new StringBuilder()).append("ObjectRemovalFragment#onCreateDialog: ").append(String.format("0x%08x", new Object[] {
            Integer.valueOf(handle)
        })).append(": ").append(objinfo.filename).toString());
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
        // Inflated with a null parent because the builder attaches the view to the dialog.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.removal_dialog, null);
        ((ImageView)view.findViewById(R.id.thumbnail)).setImageURI(Uri.parse((new StringBuilder()).append("file://").append(app.getThumbPath(handle)).toString()));
        builder.setView(view);
        builder.setTitle(objinfo.filename).setIcon(R.drawable.ic_launcher).setPositiveButton(R.string.remove, new RemoveObjectClickListener(this, app, handle)).setNegativeButton(R.string.cancel, new CancelRemovalClickListener(this));

        return builder.create();
    }
}
