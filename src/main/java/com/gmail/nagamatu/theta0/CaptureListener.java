package com.gmail.nagamatu.theta0;

/**
 * Capture callbacks; each one receives the same int type.
 */
public interface CaptureListener {
    void onCancel(int type);

    void onComplete(int type);

    void onError(int type);

    void onProgress(int type);
}
