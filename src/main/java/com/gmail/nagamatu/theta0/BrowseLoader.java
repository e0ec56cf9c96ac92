/*
 * Background loader that binds the PTP/IP service and waits until the bind completes. It then
 * walks the application's object handles, fetching and caching each object's info and thumbnail
 * through the service stub. Each handle that ends up with a thumbnail path is posted to the
 * handler as a what-2 message, so the grid fills while loading runs. BrowseServiceConnection sets
 * binder and opens latch, and disconnect unbinds and clears binder. The stopped flag from
 * onStopLoading, and isReset, end both the wait and the walk early.
 */
package com.gmail.nagamatu.theta0;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.List;

class BrowseLoader extends android.support.v4.content.AsyncTaskLoader {
    PTPIPServiceStub binder;
    private Context context;
    private Handler handler;
    /**
     * Opened by BrowseServiceConnection after binder is set, and loadInBackground blocks on it.
     */
    ConditionVariable latch = new ConditionVariable(false);
    private ServiceConnection connection = new BrowseServiceConnection(this);
    /**
     * Set by onStopLoading and cleared by onStartLoading, and checked during the bind wait and
     * between handles.
     */
    private boolean stopped = false;
    
    public BrowseLoader(Context context) {
        super(context);
        Log.d("BrowseSelectionFragment", "BrowseLoader: " + String.format("0x%08x", hashCode()));
        this.context = context;
        // Binding starts in the constructor, so each instance needs a matching disconnect call to
        // release the connection.
        context.bindService(new Intent(context, PTPIP_Service.class), this.connection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Posts the handle with no position, so BrowseHandler appends it. It does nothing until
     * setHandler has been called.
     */
    public void notifyHandle(int handle) {
        if (this.handler != null) {
            Bundle bundle = new Bundle();
            bundle.putInt("handle", handle);
            Message message = Message.obtain();
            message.setData(bundle);
            message.what = 2;
            this.handler.sendMessage(message);
        }
    }

    protected void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void onCanceled(PTPIPServiceStub binder) {
        super.onCanceled(binder);
        Log.d("BrowseSelectionFragment", "onCanceled");
    }

    @Override
    public void onCanceled(Object data) {
        // Forwards the framework's untyped callback to the typed overload.
        onCanceled((PTPIPServiceStub) data);
    }

    @Override
    public void onStartLoading() {
        super.onStartLoading();
        this.stopped = false;
        Log.d("BrowseSelectionFragment", "onStartLoading");
    }

    @Override
    public void onStopLoading() {
        super.onStopLoading();
        this.stopped = true;
        Log.d("BrowseSelectionFragment", "onStopLoading");
    }

    public PTPIPServiceStub loadInBackground() {
        Log.d("BrowseSelectionFragment", "BrowseLoader#loadInBackground: start");
        ThetaApplication application = (ThetaApplication) this.context.getApplicationContext();
        // Waits in 3000 ms slices until the service binds, so a stop or reset before the bind,
        // which also unbinds, ends the wait.
        while (!this.latch.block(3000)) {
            if (this.stopped || isReset()) {
                return null;
            }
        }
        // Sends -1 first, and BrowseHandler ignores this value.
        notifyHandle(-1);
        try {
            List<Integer> list = application.getObjectHandles();
            Log.d("BrowseSelectionFragment", "BrowseLoader#loadInBackground: list.size=" + list.size());
            for (Integer handle : list) {
                if (this.stopped || isReset()) {
                    break;
                }
                // Info is fetched from the service only when the application has none cached, and
                // it is then cached for later loads.
                PTPIP_ObjectInfo info = application.getObjectInfo(handle);
                if (info == null) {
                    info = this.binder.getObjectInfo(handle);
                    application.putObjectInfo(handle, info);
                }
                // Only objects with format 14337 get thumbnails and grid entries, and all others
                // are skipped.
                if (info.objectFormat == 14337) {
                    String path = application.getThumbPath(handle);
                    if (path == null) {
                        // saveThumb may give null. The media URI is still cached, but no grid
                        // entry is posted for that handle.
                        path = application.saveThumb(handle, this.binder.getObjectThumb(handle));
                    }
                    application.cacheMediaUri(handle);
                    if (path != null) {
                        notifyHandle(handle);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d("BrowseSelectionFragment", "BrowseLoader#loadInBackground: finished");
        return this.binder;
    }

    public void disconnect() {
        Log.d("BrowseSelectionFragment", "BrowseLoader#unBindService");
        this.context.unbindService(this.connection);
        this.binder = null;
    }
}
