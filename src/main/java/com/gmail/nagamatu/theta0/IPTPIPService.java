/*
 * Binder interface for a remote service covering session open and close, shutter, shutter volume,
 * exposure and timeout settings, object handle listing, object info, thumbnail and data download,
 * deletion, battery level and event listener registration. PTPIPServiceStub dispatches transaction
 * codes 1 to 20 onto these methods, so the two must change together. Only some methods declare
 * RemoteException.
 */
package com.gmail.nagamatu.theta0;

import android.os.IInterface;
import android.os.RemoteException;

public interface IPTPIPService extends IInterface {
    public boolean initialize();

    public void shutdown();

    public void initiateShutter() throws RemoteException;

    public void openSession();

    public void closeSession();

    public void setShutterVolume(int volume) throws RemoteException;

    public PTPIP_DeviceInfo getDeviceInfo();

    public int getTimeout();

    public int[] getObjectHandles();

    public int getShutterVolume() throws RemoteException;

    public PTPIP_ObjectInfo getObjectInfo(int objectHandle);

    public byte[] getObjectThumb(int objectHandle);

    public byte[] getObjectData(int objectHandle);

    public int getExposure();

    public void addEventListener(PTPIPEventListener listener);

    public void removeEventListener(PTPIPEventListener listener);

    public int getBatteryLevel();

    public void setTimeout(int timeout);

    public void deleteObject(int objectHandle);

    public void setExposure(int exposure) throws RemoteException;

}
