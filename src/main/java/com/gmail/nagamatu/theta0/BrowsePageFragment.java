/*
 * A page that shows the camera's objects as a thumbnail grid, filled by a BrowseLoader that runs
 * while this page is selected. onPageSelected and onResume start loader id 1 on the activity's
 * loader manager. Deselection, pause, item clicks and destroy cancel it. Rows reach the adapter
 * through BrowseHandler, both from the loader and from addObject, while removeObject and
 * updateObject edit rows in place. A click opens an object that has a URI in a viewer, or else
 * shows a download dialog; a long click shows a removal dialog.
 */
package com.gmail.nagamatu.theta0;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.List;

public class BrowsePageFragment extends Fragment
        implements android.support.v4.app.LoaderManager.LoaderCallbacks, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, PageSelectListener, AlertDialogListener {
    /**
     * Set only when a load finishes, so onDestroy can release a loader that cancelBrowseLoader has
     * not already handled.
     */
    private BrowseLoader browseLoader;
    ThetaListAdapter adapter;
    /**
     * Shared with every loader this fragment creates, so rows from the loader and from addObject
     * take the same path into the adapter.
     */
    private final Handler handler = new BrowseHandler(this);
    GridView gridView;
    private android.support.v4.app.LoaderManager loaderManager;
    /**
     * Set only when this fragment is the selected page; onResume restarts loading only then.
     */
    private boolean selected = false;

    /**
     * Starts only when the application already lists handles, and an empty list leaves any running
     * loader alone. The old loader is destroyed first, so initLoader builds a new one, and
     * forceLoad runs it at once.
     */
    private void startBrowseLoader() {
        List<Integer> list = ((ThetaApplication) getActivity().getApplication()).getObjectHandles();
        Log.d("BrowseSelectionFragment", "BrowseSelectionFragment#startBrowseLoader list.size=" + list.size());
        if (list.size() > 0) {
            cancelBrowseLoader();
            loaderManager.initLoader(1, null, this).forceLoad();
        }
    }

    /**
     * Asks the system to open the URI as a JPEG in another app with read permission granted. A
     * failure to start it, such as no matching app, is only printed.
     */
    public static void viewObject(Context context, ThetaApplication application, String uriString) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Log.d("BrowseSelectionFragment", "BrowseSelectionFragment#viewObject: " + uriString);
        intent.setDataAndType(Uri.parse(uriString), "image/jpeg");
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing until onCreate has set loaderManager. The service is unbound before the loader
     * is stopped, and browseLoader is cleared.
     */
    private void cancelBrowseLoader() {
        if (loaderManager != null) {
            Log.d("BrowseSelectionFragment", "BrowseSelectionFragment#cancelBrowseLoader");
            android.support.v4.content.Loader loader = loaderManager.getLoader(1);
            if (loader != null) {
                ((BrowseLoader) loader).disconnect();
                // Stopping sets the loader's stopped flag, which ends its bind wait or handle
                // walk.
                loader.stopLoading();
            }
            loaderManager.destroyLoader(1);
            browseLoader = null;
        }
    }

    @Override
    public android.support.v4.content.Loader onCreateLoader(int id, Bundle args) {
        Log.d("BrowseSelectionFragment", "BrowseSelectionFragment#onCreateLoader");
        BrowseLoader loader = new BrowseLoader(getActivity());
        loader.setHandler(handler);
        return loader;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("BrowseSelectionFragment", "BrowseSelectionFragment#onCreateView");
        return inflater.inflate(R.layout.browse_section, null);
    }

    @Override
    public void onPageSelected(int position) {
        // The position is compared with this fragment's hashCode, not with a page index. Only an
        // equal value marks this page selected and starts loading, and any other value cancels
        // loading.
        selected = position == hashCode();
        Log.d("BrowseSelectionFragment",
            "BrowseSelectionFragment#onPageSelected: " + String.format("0x%08x", position) + ": " + String.format("0x%08x", hashCode()) + ": " + selected);
        // Errors while starting or canceling, such as a null activity in startBrowseLoader, are
        // only printed.
        try {
            if (selected) {
                startBrowseLoader();
            } else {
                cancelBrowseLoader();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d("BrowseSelectionFragment", "BrowseSelectionFragment#onCreate");
        super.onCreate(savedInstanceState);
        // The activity-level manager holds loader 1, and cancelBrowseLoader does nothing until
        // this is set.
        loaderManager = getActivity().getSupportLoaderManager();
    }

    @Override
    public void onLoaderReset(android.support.v4.content.Loader loader) {
    }

    /**
     * Keeps the finished loader so onDestroy can disconnect it; the returned stub is not used
     * here.
     */
    public void onLoadFinished(android.support.v4.content.Loader loader, PTPIPServiceStub binder) {
        Log.d("BrowseSelectionFragment", "BrowseSelectionFragment#onLoadFinished");
        browseLoader = (BrowseLoader) loader;
    }

    @Override
    public void onLoadFinished(android.support.v4.content.Loader loader, Object data) {
        onLoadFinished(loader, (PTPIPServiceStub) data);
    }

    @Override
    public void onDialogDismissed(android.support.v4.app.DialogFragment fragment) {
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The grid is looked up in the activity's view tree, and a fresh empty adapter is made
        // each time the view is created.
        gridView = (GridView) getActivity().findViewById(R.id.gridView);
        adapter = new ThetaListAdapter(getActivity(), R.layout.row_grid, new ArrayList());
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(this);
        gridView.setOnItemLongClickListener(this);
    }

    /**
     * Queues the handle for insertion at position 0, the top of the grid. BrowseHandler drops it
     * if the handle is already present.
     */
    public void addObject(int handle) {
        Log.d("BrowseSelectionFragment", "BrowseSelectionFragment#addObject: " + String.format("0x%08x", handle));
        Bundle bundle = new Bundle();
        bundle.putInt("handle", handle);
        bundle.putInt("position", 0);
        Message message = Message.obtain();
        message.setData(bundle);
        message.what = 2;
        handler.sendMessage(message);
    }

    /**
     * The object is removed from the application's store before the grid, and only the first row
     * with the handle is removed. Nothing happens while the fragment is detached.
     */
    public void removeObject(int handle) {
        Activity activity = getActivity();
        if (activity != null) {
            ThetaApplication application = (ThetaApplication) activity.getApplication();
            application.removeObject(handle);
            Log.d("BrowseSelectionFragment", "BrowseSelectionFragment#removeObject: " + String.format("0x%08x", handle));
            for (int i = 0; i < adapter.getCount(); i++) {
                ObjectBitmapLoader loader = adapter.getItem(i);
                if (loader.info.objectHandle == handle) {
                    adapter.remove(loader);
                    break;
                }
            }
            gridView.invalidate();
        }
    }

    /**
     * Sets the title of the first row with this handle to the application's current URI for it. It
     * needs an attached activity to do that.
     */
    public void updateObject(int handle) {
        Log.d("BrowseSelectionFragment", "BrowseSelectionFragment#updateObject");
        for (int i = 0; i < adapter.getCount(); i++) {
            ObjectBitmapLoader loader = adapter.getItem(i);
            if (loader.info.objectHandle == handle) {
                Log.d("BrowseSelectionFragment",
                    "BrowseSelectionFragment#updateObject: " + String.format("0x%08x", handle) + ": " + loader.title);
                ThetaApplication application = (ThetaApplication) getActivity().getApplication();
                loader.title = application.getObjectUri(handle);
                break;
            }
        }
        gridView.invalidate();
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        ObjectBitmapLoader loader = adapter.getItem(position);
        Log.d("BrowseSelectionFragment", "BrowseSelectionFragment#onItemClick: " + loader.info.filename);
        // Loading is canceled before either action, and a later onResume or page selection
        // restarts it.
        cancelBrowseLoader();
        ThetaApplication application = (ThetaApplication) getActivity().getApplication();
        String uriString = application.getObjectUri(loader.info.objectHandle);
        // A known URI is stored as the row title and opened at once. Without one, an
        // ObjectDownloadFragment dialog gets the handle and row position as its arguments.
        if (uriString != null) {
            loader.title = uriString;
            viewObject(getActivity(), (ThetaApplication) getActivity().getApplication(), uriString);
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putInt("handle", loader.info.objectHandle);
        bundle.putInt("position", position);
        android.support.v4.app.DialogFragment dialog = new ObjectDownloadFragment();
        dialog.setArguments(bundle);
        dialog.show(getActivity().getSupportFragmentManager(), "ObjectDownload");
    }

    public boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
        ObjectBitmapLoader loader = adapter.getItem(position);
        Log.d("BrowseSelectionFragment", "BrowseSelectionFragment#onItemLongClick: " + loader.info.filename);
        cancelBrowseLoader();
        Bundle bundle = new Bundle();
        bundle.putInt("handle", loader.info.objectHandle);
        bundle.putInt("position", position);
        android.support.v4.app.DialogFragment dialog = new ObjectRemovalFragment();
        dialog.setArguments(bundle);
        dialog.show(getActivity().getSupportFragmentManager(), "ObjectRemoval");
        // Returning true consumes the long press, so no item click follows it.
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (this.selected) {
            startBrowseLoader();
        }
    }

    @Override
    public void onPause() {
        Log.d("BrowseSelectionFragment", "BrowseSelectionFragment#onPause");
        super.onPause();
        // Pausing always releases the loader, and the selected flag stays as it is, so onResume
        // can restart loading.
        cancelBrowseLoader();
    }

    @Override
    public void onDestroy() {
        Log.d("BrowseSelectionFragment", "BrowseSelectionFragment#onDestroy");
        super.onDestroy();
        // Only a loader recorded by onLoadFinished is released here. cancelBrowseLoader clears
        // browseLoader, so a loader it has already disconnected is not disconnected again.
        if (browseLoader != null) {
            browseLoader.disconnect();
            getActivity().getSupportLoaderManager().destroyLoader(1);
            browseLoader = null;
        }
    }
}
