/*
 * Receiving side of PTPIPEventListener plus its asInterface factory. Code holding a listener
 * binder calls asInterface and gets either the local object, when the binder was attached in this
 * process, or a PTPIPEventListenerProxy that forwards calls over Binder. On the receiving end,
 * transaction code 1 is unpacked into onEvent, which subclasses implement.
 */
package com.gmail.nagamatu.theta0;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class PTPIPEventListenerStub extends Binder implements PTPIPEventListener {
    public PTPIPEventListenerStub() {
        this.attachInterface(this, "com.gmail.nagamatu.theta0.IPTPIP_EventListener");
    }

    /**
     * A null binder gives null. The instanceof check means a local object registered under this
     * descriptor but not implementing PTPIPEventListener is wrapped in a proxy instead of being
     * cast.
     */
    public static PTPIPEventListener asInterface(IBinder obj) {
        if ((obj == null)) {
            return null;
        }
        android.os.IInterface iin = obj.queryLocalInterface("com.gmail.nagamatu.theta0.IPTPIP_EventListener");
        if (((iin != null) && (iin instanceof PTPIPEventListener))) {
            return ((PTPIPEventListener) iin);
        }
        return new PTPIPEventListenerProxy(obj);
    }

    public IBinder asBinder() {
        return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        boolean result = true;
        switch (code) {
            case IBinder.INTERFACE_TRANSACTION:
                reply.writeString("com.gmail.nagamatu.theta0.IPTPIP_EventListener");
                break;
            case 1:
                data.enforceInterface("com.gmail.nagamatu.theta0.IPTPIP_EventListener");
                // Two ints are read in the order the proxy writes them: type, then param.
                onEvent(data.readInt(), data.readInt());
                break;
            default:
                result = super.onTransact(code, data, reply, flags);
                break;
        }
        return result;
    }
}
