/*
 * Keeps the action bar's selected navigation item in step with the pager, so that each page
 * selection selects the tab at the same index.
 */
package com.gmail.nagamatu.theta0;

import android.app.ActionBar;
import android.support.v4.view.ViewPager;

class ActionBarTabListener extends ViewPager.SimpleOnPageChangeListener {
    final MainActivity activity;
    private final ActionBar actionBar;

    ActionBarTabListener(MainActivity mainactivity, ActionBar actionbar) {
        activity = mainactivity;
        actionBar = actionbar;
    }

    @Override
    public void onPageSelected(int i) {
        actionBar.setSelectedNavigationItem(i);
    }
}
