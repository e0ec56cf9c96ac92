package com.gmail.nagamatu.theta0;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Camera control operations; PTPIPServiceStub gives each one a fixed transaction code.
 */
public interface IPTPIPService extends IInterface {
    public boolean isConnected();

    public void connect();

    public void initiateShutter() throws RemoteException;

    public void openSession();

    public void closeSession();

    public void addObjectHandle(int objectHandle) throws RemoteException;

    public PTPIP_DeviceInfo getDeviceInfo();

    public int getPendingCount();

    public int[] getObjectHandles();

    public int getStorageCount() throws RemoteException;

    public PTPIP_ObjectInfo getObjectInfo(int objectHandle);

    public byte[] getObjectThumb(int objectHandle);

    public byte[] getObjectData(int objectHandle);

    public int getEventCount();

    public void addEventListener(PTPIPEventListener listener);

    public void removeEventListener(PTPIPEventListener listener);

    public int getBatteryLevel();

    public void setLiveMode(int param);

    public void setShootingMode(int param);

    public void removeObject(int objectHandle) throws RemoteException;

}
