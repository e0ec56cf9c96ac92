/*
 * A callback that receives an event's combined type and its first parameter.
 */
package com.gmail.nagamatu.theta0;

public interface PtpipEventListener {
	void onEvent(int eventType, int value);
}
