/*
 * Runs the app's main screen: a ViewPager whose pages come from MainPagerAdapter, with one
 * action-bar tab per page kept in step with it. Tab selection moves the pager and tells every page
 * which fragment is now chosen, and page swipes are reported back to the action bar through
 * ActionBarTabListener. Capture and dialog callbacks are forwarded to the page at position 0, and
 * object registered, removed and downloaded callbacks to the page at position 1, so those
 * positions must hold ControlSectionFragment and BrowsePageFragment. onStart and onStop clear and
 * set the application's paused flag and call the tracker.
 */
package com.gmail.nagamatu.theta0;

import android.app.ActionBar;
import android.app.ActionBar.Tab;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;

public class MainActivity extends android.support.v4.app.FragmentActivity
    implements ActionBar.TabListener, CaptureListener, NoticeDialogListener, AlertDialogListener
{
    private MainPagerAdapter pagerAdapter;
    private ViewPager pager;
    com.google.a.a.a.p tracker;

    /**
     * Finds the selected tab by comparing each tab to it by reference, and falls back to 1 when
     * none matches.
     */
    private int selectedTabIndex() {
        ActionBar bar = getActionBar();
        Tab selected = bar.getSelectedTab();
        for (int i = 0; i < bar.getTabCount(); i++) {
            if (bar.getTabAt(i) == selected) {
                return i;
            }
        }
        return 1;
    }

    @Override
    public void onCaptureCompleted(int objectHandle) {
        android.util.Log.d("ThetaZero", "Capture: " + String.format("0x%08x", objectHandle));
        // The cast throws ClassCastException if the adapter ever puts another type at position 0;
        // the fragment gets the application object along with the handle so it can register the
        // captured object.
        ControlSectionFragment fragment = (ControlSectionFragment) pagerAdapter.getItem(0);
        fragment.registerObject((ThetaApplication) getApplication(), objectHandle);
    }

    @Override
    public void onDialogPositiveClick(android.support.v4.app.DialogFragment dialog, int which) {
        // Only positive clicks and dismissals are passed on; negative clicks are ignored here.
        ControlSectionFragment fragment = (ControlSectionFragment) pagerAdapter.getItem(0);
        fragment.onDialogPositiveClick(dialog, which);
    }

    @Override
    public void onDialogNegativeClick(android.support.v4.app.DialogFragment dialog) {
    }

    @Override
    public void onDialogDismissed(android.support.v4.app.DialogFragment dialog) {
        ControlSectionFragment fragment = (ControlSectionFragment) pagerAdapter.getItem(0);
        fragment.onDialogDismissed(dialog);
    }

    @Override
    public void onObjectRegistered(int objectHandle) {
        android.util.Log.d("ThetaZero", "Capture completed: " + String.format("0x%08x", objectHandle));
        BrowsePageFragment fragment = (BrowsePageFragment) pagerAdapter.getItem(1);
        // Added on the calling thread, unlike removals and downloads below, which are posted to
        // the UI thread.
        fragment.addObject(objectHandle);
    }

    @Override
    public void onObjectRemoved(int objectHandle) {
        android.util.Log.d("ThetaZero", "Object deleted: " + String.format("0x%08x", objectHandle));
        BrowsePageFragment fragment = (BrowsePageFragment) pagerAdapter.getItem(1);
        // The runnable carries this activity, the browse fragment and the handle, and runs later
        // on the UI thread.
        runOnUiThread(new SelectPageRunnable(this, fragment, objectHandle));
    }

    @Override
    public void onObjectDownloaded(int objectHandle) {
        android.util.Log.d("ThetaZero", "Object updated: " + String.format("0x%08x", objectHandle));
        BrowsePageFragment fragment = (BrowsePageFragment) pagerAdapter.getItem(1);
        runOnUiThread(new DeselectPageRunnable(this, fragment, objectHandle));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        android.util.Log.d("ThetaZero", "MainActivity#onCreate");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // The tracker is created once here with this activity as its Context, and is then used in
        // onStart and onStop.
        tracker = com.google.a.a.a.p.a((Context) this);

        pagerAdapter = new MainPagerAdapter(this,
                                            getSupportFragmentManager());

        // Set up the action bar.
        final ActionBar actionBar = getActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(pagerAdapter);
        // Swipes are handed to ActionBarTabListener, which gets the action bar so the tab
        // selection can follow the pager.
        pager.setOnPageChangeListener(new ActionBarTabListener(this, actionBar));

        // One tab is added per adapter page, in order, so tab position i matches page i;
        // onTabSelected relies on this when it calls setCurrentItem.
        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            Tab tab = actionBar.newTab()
                    .setText(pagerAdapter.getPageTitle(i))
	                .setTabListener(this);
            actionBar.addTab(tab);
        }
    }

    @Override
    public void onResume() {
        android.util.Log.d("ThetaZero", "MainActivity#onResume");
        super.onResume();
    }

    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        android.util.Log.d("ThetaZero", "onSaveInstanceState: " + selectedTabIndex());
        // The index is stored under the key "position".
        savedInstanceState.putInt("position", selectedTabIndex());
    }

    public void onStart() {
        android.util.Log.d("ThetaZero", "MainActivity#onStart");
        super.onStart();
        ThetaApplication app = (ThetaApplication) getApplication();
        // The paused flag is cleared here and set again in onStop, so it is false only between
        // start and stop.
        app.setPaused(false);
        tracker.a(this);
    }

    public void onStop() {
        android.util.Log.d("ThetaZero", "MainActivity#onStop");
        super.onStop();
        ThetaApplication app = (ThetaApplication) getApplication();
        app.setPaused(true);
        tracker.b(this);
    }

    @Override
    public void onTabSelected(Tab tab, FragmentTransaction ft) {
        int position = tab.getPosition();
        android.util.Log.d("ThetaZero", "MainActivity#onTabSelected: " + position);
        // Stays -1 if the tab position has no matching page; otherwise it becomes that fragment's
        // hashCode, which is then sent to every page so each can compare it with its own.
        int selected = -1;
        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            Fragment fragment = pagerAdapter.getItem(i);
            android.util.Log.d("ThetaZero", "onTabSelected: [" + i + "]: " + fragment.hashCode() + ": " + fragment.getClass().getSimpleName());
            if (i == position) {
                selected = fragment.hashCode();
            }
        }

        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            try {
                ((PageSelectListener) pagerAdapter.getItem(i)).onPageSelected(selected);
            } catch (Exception e) {
            }
        }
        // The pager is moved only after every page has been told of the selection.
        pager.setCurrentItem(position);
    }

    @Override
    public void onTabUnselected(Tab tab, FragmentTransaction ft) {
    }

    @Override
    public void onTabReselected(Tab tab, FragmentTransaction ft) {
    }
}
