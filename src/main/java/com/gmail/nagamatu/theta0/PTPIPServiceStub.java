/*
 * Server side of IPTPIPService: an abstract Binder whose onTransact maps codes 1 to 20 onto the
 * interface methods, leaving a subclass to implement them. Each case checks the interface token,
 * reads any int or binder argument, calls the method, then writes the no-exception marker followed
 * by the result, so a caller reads the marker first and the value after it. The descriptor query
 * is answered here, and every other code goes to Binder's own handling.
 */
package com.gmail.nagamatu.theta0;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public abstract class PTPIPServiceStub extends Binder implements IPTPIPService {
    public PTPIPServiceStub() {
        // Attaching under this descriptor lets queryLocalInterface return this object to
        // in-process callers; every case below enforces the same string.
        this.attachInterface(this, "com.gmail.nagamatu.theta0.IPTPIP_Service");
    }

    public IBinder asBinder() {
        return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        boolean result = true;
        switch (code) {
            case IBinder.INTERFACE_TRANSACTION:
                // Answers a descriptor query with the string the constructor registered.
                reply.writeString("com.gmail.nagamatu.theta0.IPTPIP_Service");
                break;
            case 1: {
                data.enforceInterface("com.gmail.nagamatu.theta0.IPTPIP_Service");
                boolean res = initialize();
                reply.writeNoException();
                // The boolean crosses the parcel as an int: 1 for true, 0 for false.
                reply.writeInt((res ? 1 : 0));
                break;
            }
            case 2:
                data.enforceInterface("com.gmail.nagamatu.theta0.IPTPIP_Service");
                shutdown();
                reply.writeNoException();
                break;
            case 3:
                data.enforceInterface("com.gmail.nagamatu.theta0.IPTPIP_Service");
                // If the method throws, the exception leaves onTransact before the no-exception
                // marker is written.
                initiateShutter();
                reply.writeNoException();
                break;
            case 4:
                data.enforceInterface("com.gmail.nagamatu.theta0.IPTPIP_Service");
                openSession();
                reply.writeNoException();
                break;
            case 5:
                data.enforceInterface("com.gmail.nagamatu.theta0.IPTPIP_Service");
                closeSession();
                reply.writeNoException();
                break;
            case 6:
                data.enforceInterface("com.gmail.nagamatu.theta0.IPTPIP_Service");
                // The single int argument is read before the call, and the reply carries only the
                // marker.
                setShutterVolume(data.readInt());
                reply.writeNoException();
                break;
            case 7: {
                data.enforceInterface("com.gmail.nagamatu.theta0.IPTPIP_Service");
                int volume = getShutterVolume();
                reply.writeNoException();
                reply.writeInt(volume);
                break;
            }
            case 8: {
                data.enforceInterface("com.gmail.nagamatu.theta0.IPTPIP_Service");
                int batteryLevel = getBatteryLevel();
                reply.writeNoException();
                reply.writeInt(batteryLevel);
                break;
            }
            case 9: {
                data.enforceInterface("com.gmail.nagamatu.theta0.IPTPIP_Service");
                setExposure(data.readInt());
                reply.writeNoException();
                break;
            }
            case 10: {
                data.enforceInterface("com.gmail.nagamatu.theta0.IPTPIP_Service");
                int exposure = getExposure();
                reply.writeNoException();
                reply.writeInt(exposure);
                break;
            }
            case 11: {
                data.enforceInterface("com.gmail.nagamatu.theta0.IPTPIP_Service");
                int[] handles = getObjectHandles();
                reply.writeNoException();
                // writeIntArray writes the length before the elements, and -1 for a null array, so
                // the reader can rebuild the array or null.
                reply.writeIntArray(handles);
                break;
            }
            case 12: {
                data.enforceInterface("com.gmail.nagamatu.theta0.IPTPIP_Service");
                PTPIP_DeviceInfo _result = getDeviceInfo();
                reply.writeNoException();
                // A leading int flags presence: 1 followed by the object's fields, or 0 alone when
                // the method returned null, so the reader can tell null from an object.
                if ((_result != null)) {
                    reply.writeInt(1);
                    // PARCELABLE_WRITE_RETURN_VALUE marks the object as a return value, which a
                    // Parcelable may use to release resources it no longer needs.
                    _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                } else {
                    reply.writeInt(0);
                }
                break;
            }
            case 13: {
                data.enforceInterface("com.gmail.nagamatu.theta0.IPTPIP_Service");
                byte[] _result = getObjectThumb(data.readInt());
                reply.writeNoException();
                // writeByteArray writes the length before the bytes, and -1 for null.
                reply.writeByteArray(_result);
                break;
            }
            case 14: {
                data.enforceInterface("com.gmail.nagamatu.theta0.IPTPIP_Service");
                byte[] _result = getObjectData(data.readInt());
                reply.writeNoException();
                reply.writeByteArray(_result);
                break;
            }
            case 15: {
                data.enforceInterface("com.gmail.nagamatu.theta0.IPTPIP_Service");
                // Same presence-flag encoding as code 12.
                PTPIP_ObjectInfo _result = getObjectInfo(data.readInt());
                reply.writeNoException();
                if ((_result != null)) {
                    reply.writeInt(1);
                    _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                } else {
                    reply.writeInt(0);
                }
                break;
            }
            case 16:
                data.enforceInterface("com.gmail.nagamatu.theta0.IPTPIP_Service");
                // The caller sends its listener as a binder; asInterface gives back the local
                // listener when it lives in this process, otherwise a proxy, and null stays null.
                addEventListener(PTPIPEventListenerStub.asInterface(data.readStrongBinder()));
                reply.writeNoException();
                break;
            case 17:
                data.enforceInterface("com.gmail.nagamatu.theta0.IPTPIP_Service");
                // For a remote binder asInterface builds a new PTPIPEventListenerProxy here, so it
                // is a different object from the one passed to addEventListener for the same
                // listener.
                removeEventListener(PTPIPEventListenerStub.asInterface(data.readStrongBinder()));
                reply.writeNoException();
                break;
            case 18:
                data.enforceInterface("com.gmail.nagamatu.theta0.IPTPIP_Service");
                setTimeout(data.readInt());
                reply.writeNoException();
                break;
            case 19: {
                data.enforceInterface("com.gmail.nagamatu.theta0.IPTPIP_Service");
                int timeout = getTimeout();
                reply.writeNoException();
                reply.writeInt(timeout);
                break;
            }
            case 20:
                data.enforceInterface("com.gmail.nagamatu.theta0.IPTPIP_Service");
                // The object handle is the only argument, and only the marker is returned.
                deleteObject(data.readInt());
                reply.writeNoException();
                break;
            default:
                // Binder's default handles its reserved codes and returns false for codes it does
                // not know.
                result = super.onTransact(code, data, reply, flags);
                break;
        }
        return result;
    }
}
