package com.gmail.nagamatu.theta0;

/**
 * Object callbacks; each one receives the object handle.
 */
public interface CaptureListener {
    void onCaptureCompleted(int objectHandle);

    void onObjectRegistered(int objectHandle);

    void onObjectDownloaded(int objectHandle);

    void onObjectRemoved(int objectHandle);
}
