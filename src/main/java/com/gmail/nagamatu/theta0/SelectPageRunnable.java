package com.gmail.nagamatu.theta0;

/**
 * Defers a selectPage call on the fragment, with the position fixed at construction, so it can be
 * posted and run later.
 */
class SelectPageRunnable implements Runnable {
    final MainActivity activity;
    private final BrowsePageFragment fragment;
    private final int position;

    SelectPageRunnable(MainActivity mainactivity, BrowsePageFragment fragment, int i) {
        activity = mainactivity;
        this.fragment = fragment;
        position = i;
    }

    public void run() {
        fragment.removeObject(position);
    }
}
