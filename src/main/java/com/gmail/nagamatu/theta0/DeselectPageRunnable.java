package com.gmail.nagamatu.theta0;

/**
 * Deferred deselectPage call on the fragment, with the position fixed at construction.
 */
class DeselectPageRunnable implements Runnable {
    final MainActivity activity;
    private final BrowsePageFragment fragment;
    private final int position;

    DeselectPageRunnable(MainActivity mainactivity, BrowsePageFragment fragment, int i) {
        activity = mainactivity;
        this.fragment = fragment;
        position = i;
    }

    public void run() {
        fragment.updateObject(position);
    }
}
