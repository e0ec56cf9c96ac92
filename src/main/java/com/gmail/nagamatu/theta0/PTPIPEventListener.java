/*
 * Binder interface for receiving an event as two ints, a type and a parameter.
 */
package com.gmail.nagamatu.theta0;

import android.os.IInterface;
import android.os.RemoteException;

public interface PTPIPEventListener extends IInterface {
    void onEvent(int type, int param) throws RemoteException;
}
