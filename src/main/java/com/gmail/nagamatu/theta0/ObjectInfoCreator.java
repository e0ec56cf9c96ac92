/*
 * Rebuilds PTPIP_ObjectInfo objects from a Parcel by passing the Parcel to its Parcel constructor,
 * and makes arrays of that type.
 */
package com.gmail.nagamatu.theta0;

import android.os.Parcel;
import android.os.Parcelable;

class ObjectInfoCreator implements Parcelable.Creator {

	public PTPIP_ObjectInfo createObjectInfo(Parcel in) {
		return new PTPIP_ObjectInfo(in);
	}

	public PTPIP_ObjectInfo[] newObjectInfoArray(int size) {
		return new PTPIP_ObjectInfo[size];
	}

	@Override
	public Object createFromParcel(Parcel in) {
		// The raw Creator methods hand off to the typed ones, so the Parcel is read only by
		// PTPIP_ObjectInfo.
		return createObjectInfo(in);
	}

	@Override
	public Object[] newArray(int size) {
		return newObjectInfoArray(size);
	}
}
