package com.gmail.nagamatu.theta0;

/**
 * Defers a removeObject call on the fragment, with the handle fixed at construction, so it can be
 * posted and run later.
 */
class SelectPageRunnable implements Runnable {
    final MainActivity activity;
    private final BrowsePageFragment fragment;
    private final int handle;

    SelectPageRunnable(MainActivity mainactivity, BrowsePageFragment fragment, int handle) {
        activity = mainactivity;
        this.fragment = fragment;
        this.handle = handle;
    }

    public void run() {
        fragment.removeObject(handle);
    }
}
