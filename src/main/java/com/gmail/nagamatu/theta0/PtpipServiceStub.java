/*
 * Each operation is passed to the connection held by the service, after a debug log. Event
 * listeners go into a static registry on PTPIP_Service.
 */
package com.gmail.nagamatu.theta0;

import android.util.Log;

import java.io.IOException;

class PtpipServiceStub extends PTPIPServiceStub {
	/**
	 * All calls go through this service's connection field, so it must be set before any method
	 * here runs.
	 */
	final PTPIP_Service service; 
	
	PtpipServiceStub(PTPIP_Service service)	{
		this.service = service;
	}
	
	@Override
	public void shutdown() {
		if (PTPIP_Service.DEBUG)
			Log.d(PTPIP_Service.TAG, "shutdown");
		// Errors while closing are ignored, so shutdown never throws.
		try {
			this.service.connection.closeConnection();
		} catch (Exception e) {
		}		
	}

	@Override
	public void openSession() {
		if (PTPIP_Service.DEBUG)
			Log.d(PTPIP_Service.TAG, "openSession");
		this.service.connection.openSession();
	}

	@Override
	public void closeSession() {
		if (PTPIP_Service.DEBUG)
			Log.d(PTPIP_Service.TAG, "closeSession");
		this.service.connection.closeSession();
	}

	@Override
	public void addEventListener(PTPIPEventListener listener) {
		if (PTPIP_Service.DEBUG)
			Log.d(PTPIP_Service.TAG, "registerEventListener");
		// The registry is static, so registering here affects every service instance.
		PTPIP_Service.broadcastListeners.register(listener);
	}

	@Override
	public void removeEventListener(PTPIPEventListener listener) {
		if (PTPIP_Service.DEBUG)
			Log.d(PTPIP_Service.TAG, "unregisterEventListener");
		PTPIP_Service.broadcastListeners.unregister(listener);
	}

	@Override
	public int getBatteryLevel() {
		if (PTPIP_Service.DEBUG)
			Log.d(PTPIP_Service.TAG, "getBatteryLevel");
		return this.service.connection.getBatteryLevel();
	}

	@Override
	public byte[] getObjectData(int handle) {
		if (PTPIP_Service.DEBUG)
			Log.d(PTPIP_Service.TAG, "getObject: " + String.format("0x%08x", handle));
		return this.service.connection.getObject(handle);
	}

	@Override
	public PTPIP_ObjectInfo getObjectInfo(int handle) {
		if (PTPIP_Service.DEBUG)
			Log.d(PTPIP_Service.TAG, "getObjectInfo: " + String.format("0x%08x", handle));
		return this.service.connection.getObjectInfo(handle);
	}

	@Override
	public byte[] getObjectThumb(int handle) {
		if (PTPIP_Service.DEBUG)
			Log.d(PTPIP_Service.TAG, "getThumbnail: " + String.format("0x%08x", handle));
		return this.service.connection.getThumbnail(handle);
	}

	@Override
	public void setExposure(int exposure) {
		if (PTPIP_Service.DEBUG)
			Log.d(PTPIP_Service.TAG, "setExposure: " + exposure);
		// The connection returns a boolean, but it is dropped here, so the caller cannot see
		// whether the camera accepted the value.
		this.service.connection.setExposure(exposure);
	}

	@Override
	public void setTimeout(int timeout) {
		if (PTPIP_Service.DEBUG)
			Log.d(PTPIP_Service.TAG, "setTimeout");
		this.service.connection.setTimeout(timeout);
	}

	@Override
	public void setShutterVolume(int volume) {
		if (PTPIP_Service.DEBUG)
			Log.d(PTPIP_Service.TAG, "setShutterVolume: " + volume);
		this.service.connection.setShutterVolume(volume);
	}

	@Override
	public boolean initialize() {
		if (PTPIP_Service.DEBUG)
			Log.d(PTPIP_Service.TAG, "initialize");
		
		try {
			// The service itself becomes the event listener. True means connect did not throw,
			// which also covers the case where connect opened nothing because the signature check
			// failed.
			this.service.connection.connect(this.service);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public void initiateShutter() {
		if (PTPIP_Service.DEBUG)
			Log.d(PTPIP_Service.TAG, "initiateShutter");
		// Blocks for up to 10 seconds waiting for the capture-complete event, and the result is
		// dropped.
		this.service.connection.initiateCapture();
	}

	@Override
	public int getExposure() {
		if (PTPIP_Service.DEBUG)
			Log.d(PTPIP_Service.TAG, "getExposure");
		return this.service.connection.getExposure();
	}

	@Override
	public int getTimeout() {
		if (PTPIP_Service.DEBUG)
			Log.d(PTPIP_Service.TAG, "getTimeout");
		return this.service.connection.getTimeout();
	}

	@Override
	public int getShutterVolume() {
		if (PTPIP_Service.DEBUG)
			Log.d(PTPIP_Service.TAG, "getShutterVolume");
		return this.service.connection.getShutterVolume();
	}

	@Override
	public void deleteObject(int handle) {
		if (PTPIP_Service.DEBUG)
			Log.d(PTPIP_Service.TAG, "deleteObject" + String.format("0x%08x", handle));
		this.service.connection.deleteObject(handle);
	}

	@Override
	public int[] getObjectHandles() {
		if (PTPIP_Service.DEBUG)
			Log.d(PTPIP_Service.TAG, "getObjectHandles");
		return this.service.connection.getObjectHandles();
	}

	@Override
	public PTPIP_DeviceInfo getDeviceInfo() {
		if (PTPIP_Service.DEBUG)
			Log.d(PTPIP_Service.TAG, "getDeviceInfo");
		PTPIP_DeviceInfo ret = null;
		try {
			// Any runtime error while building the info is caught, so the caller gets null
			// instead.
			ret = this.service.connection.getDeviceInfo();
		} catch(Exception e) {			
		}
		return ret;
	}
}
