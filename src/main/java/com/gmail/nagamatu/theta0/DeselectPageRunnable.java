package com.gmail.nagamatu.theta0;

/**
 * Deferred updateObject call on the fragment, with the handle fixed at construction.
 */
class DeselectPageRunnable implements Runnable {
    final MainActivity activity;
    private final BrowsePageFragment fragment;
    private final int handle;

    DeselectPageRunnable(MainActivity mainactivity, BrowsePageFragment fragment, int handle) {
        activity = mainactivity;
        this.fragment = fragment;
        this.handle = handle;
    }

    public void run() {
        fragment.updateObject(handle);
    }
}
