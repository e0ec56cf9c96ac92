/*
 * Receiving side of IMessageListener: a Binder that registers itself under the interface
 * descriptor string and turns transaction code 1 into an onMessage call, leaving subclasses to
 * implement onMessage.
 */
package com.gmail.nagamatu.theta0;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class MessageListenerStub extends Binder implements IMessageListener {
    public MessageListenerStub() {
        // Attaching under this descriptor lets queryLocalInterface with the same string return
        // this object directly to callers in the same process.
        this.attachInterface(this, "com.gmail.nagamatu.theta0.IMessageListener");
    }

    public IBinder asBinder() {
        return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        boolean result = true;
        switch (code) {
            case IBinder.INTERFACE_TRANSACTION:
                reply.writeString("com.gmail.nagamatu.theta0.IMessageListener");
                break;
            case 1:
                // Arguments are read in the sender's order, an int id and then a string; no reply
                // is written.
                data.enforceInterface("com.gmail.nagamatu.theta0.IMessageListener");
                onMessage(data.readInt(), data.readString());
                break;
            default:
                result = super.onTransact(code, data, reply, flags);
                break;
        }
        return result;
    }
}
