/*
 * Restarts the fragment's loader after a lost connection, but only while that fragment's page is
 * the selected one.
 */
package com.gmail.nagamatu.theta0;

class ReconnectRunnable implements Runnable {
	final ConnectionCheckThread thread;
	ReconnectRunnable(ConnectionCheckThread t) {
		thread = t;
	}
	public void run() {
		if (thread.fragment.selected) {
			thread.fragment.startLoader();
		}
	}
}
