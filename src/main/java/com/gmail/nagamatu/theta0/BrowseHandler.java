/*
 * Adds one thumbnail entry to the browse fragment's grid for each message it handles. A message
 * with what 2 carries an object handle and an optional position in its data bundle. The entry is
 * skipped if the handle is -1 or is already in the adapter. Otherwise the object's info, thumbnail
 * path and URI are looked up in the application. They are wrapped in an ObjectBitmapLoader, which
 * is appended or inserted, and the grid is redrawn.
 */
package com.gmail.nagamatu.theta0;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

class BrowseHandler extends Handler {
    final BrowsePageFragment fragment;

    BrowseHandler(BrowsePageFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 2:
                Bundle bundle = msg.getData();
                int handle = bundle.getInt("handle");
                // An absent position defaults to -1, which means append at the end. addObject
                // sends 0, so new objects go to the top.
                int position = bundle.getInt("position", -1);
                // -1 is the marker BrowseLoader sends before it walks the handles, and it adds no
                // row.
                if (handle != -1) {
                    boolean exists = false;
                    int count = fragment.adapter.getCount();
                    // This linear scan keeps each handle in the grid at most once, so a handle
                    // both loaded and announced through addObject shows only once.
                    for (int i = 0; i < count; i++) {
                        if (fragment.adapter.getItem(i).info.objectHandle == handle) {
                            exists = true;
                            break;
                        }
                    }
                    if (!exists) {
                        Log.d("BrowseSelectionFragment",
                            "handleMessage: " + String.format("0x%08x", handle) + " at " + position);
                        Activity activity = fragment.getActivity();
                        // The fragment may be detached by the time the message is handled, and
                        // then the entry is dropped.
                        if (activity != null) {
                            ThetaApplication application = (ThetaApplication) activity.getApplication();
                            PTPIP_ObjectInfo objectInfo = application.getObjectInfo(handle);
                            ObjectBitmapLoader loader = new ObjectBitmapLoader(objectInfo, application.getThumbPath(handle), application.getObjectUri(handle));
                            if (position < 0) {
                                fragment.adapter.add(loader);
                            } else {
                                fragment.adapter.insert(loader, position);
                            }
                            fragment.gridView.invalidate();
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            default:
                return;
        }
    }
}
