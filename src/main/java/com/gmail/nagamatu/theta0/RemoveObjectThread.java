/*
 * A background thread that deletes one object over the application's connection. It reaches the
 * removal fragment through its click listener and passes that fragment's activity as the host to
 * notify.
 */
package com.gmail.nagamatu.theta0;

class RemoveObjectThread extends Thread {

    final RemoveObjectClickListener listener;
    private final ThetaApplication app;
    private final int handle;

    RemoveObjectThread(RemoveObjectClickListener removeobjectclicklistener, ThetaApplication thetaapplication, int handle) {
        super();
        listener = removeobjectclicklistener;
        app = thetaapplication;
        this.handle = handle;
    }

    public void run() {
        listener.fragment.removeObject(listener.fragment.getActivity(), app.getConnection(), handle);
    }
}
