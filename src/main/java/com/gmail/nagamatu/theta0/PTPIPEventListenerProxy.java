package com.gmail.nagamatu.theta0;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

class PTPIPEventListenerProxy implements PTPIPEventListener {
    private IBinder remote;

    PTPIPEventListenerProxy(IBinder remote) {
        this.remote = remote;
    }

    @Override
    public void onEvent(int type, int param) throws RemoteException {
        Parcel sent = Parcel.obtain();
        try {
            // The token, code 1 and the order type then param must match what
            // PTPIPEventListenerStub.onTransact enforces and reads.
            sent.writeInterfaceToken("com.gmail.nagamatu.theta0.IPTPIP_EventListener");
            sent.writeInt(type);
            sent.writeInt(param);
            // FLAG_ONEWAY returns without waiting for the receiver, so no reply parcel is passed.
            remote.transact(1, sent, null, IBinder.FLAG_ONEWAY);
        } finally {
            // The parcel is recycled even when transact throws.
            sent.recycle();
        }
    }

    public IBinder asBinder() {
        return remote;
    }
}
