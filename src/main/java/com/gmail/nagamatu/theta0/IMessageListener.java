/*
 * Binder interface with one callback that delivers a message id and its text.
 */
package com.gmail.nagamatu.theta0;

import android.os.IInterface;

public interface IMessageListener extends IInterface {
    void onMessage(int id, String message);
}
