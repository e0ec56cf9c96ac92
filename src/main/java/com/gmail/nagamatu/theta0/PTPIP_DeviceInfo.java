/*
 * Holds a camera's device description, either read from a binary payload or passed between
 * components as a Parcel. The ByteBuffer constructor reads fixed-size numbers, one-byte-length
 * UTF-16LE strings and int-counted short arrays in a fixed order. The Parcel path widens each
 * short to an int and sends each short array as an array of decimal strings, so the Parcel
 * constructor must read fields in exactly the order writeToParcel writes them.
 */
package com.gmail.nagamatu.theta0;

import android.os.Parcel;
import android.os.Parcelable;

import java.nio.ByteBuffer;

public class PTPIP_DeviceInfo implements Parcelable
{

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        // Delegates to the private Parcel constructor, the only way to rebuild an instance from a
        // Parcel.
        public PTPIP_DeviceInfo createFromParcel(Parcel source) {
            return new PTPIP_DeviceInfo(source);
        }

        public PTPIP_DeviceInfo[] newArray(int n) {
            return new PTPIP_DeviceInfo[n];
        }
    };
    public String serialNumber;
    public String deviceVersion;
    public String model;
    public String manufacturer;
    public short[] imageFormats;
    public short[] captureFormats;
    public short[] devicePropertiesSupported;
    public short[] eventsSupported;
    public short[] operationsSupported;
    public int    vendorExtensionId;
    public short  standardVersion;
    public short  vendorExtensionVersion;
    public String vendorExtensionDesc;
    public short  functionalMode;

    /**
     * Reads in the same order as writeToParcel; any mismatch would shift every later field, and
     * the casts undo the widening done there.
     */
    private PTPIP_DeviceInfo(Parcel in) {
        standardVersion = (short) in.readInt();
        vendorExtensionId = in.readInt();
        vendorExtensionVersion = (short) in.readInt();
        vendorExtensionDesc = in.readString();
        functionalMode = (short) in.readInt();
        operationsSupported = stringsToShorts(in.createStringArray());
        eventsSupported = stringsToShorts(in.createStringArray());
        devicePropertiesSupported = stringsToShorts(in.createStringArray());
        captureFormats = stringsToShorts(in.createStringArray());
        imageFormats = stringsToShorts(in.createStringArray());
        manufacturer = in.readString();
        model = in.readString();
        deviceVersion = in.readString();
        serialNumber = in.readString();
    }

    /**
     * Reads from the buffer's current position and advances it, using whatever byte order the
     * caller set; underflow in getShort or getInt is not caught here, unlike in readString.
     */
    public PTPIP_DeviceInfo(ByteBuffer payload) {
        standardVersion = payload.getShort();
        vendorExtensionId = payload.getInt();
        vendorExtensionVersion = payload.getShort();
        vendorExtensionDesc = readString(payload);
        functionalMode = payload.getShort();
        operationsSupported = readShortArray(payload);
        eventsSupported = readShortArray(payload);
        devicePropertiesSupported = readShortArray(payload);
        captureFormats = readShortArray(payload);
        imageFormats = readShortArray(payload);
        manufacturer = readString(payload);
        model = readString(payload);
        deviceVersion = readString(payload);
        serialNumber = readString(payload);
    }

    private static String readString(ByteBuffer in) {
        String text = null;
        try {
            // The length byte is unsigned: up to 255 characters.
            int length = (in.get() & 0xFF) * 2;
            byte[] chars = new byte[length];
            in.get(chars, 0, length);
            // -2 is to remove null character
            text = new String(chars, 0, length - 2, "UTF-16LE");
        } catch (Exception e) {
        }

        return text;
    }

    private static String[] shortsToStrings(short[] array) {
        String[] strings = new String[array.length];
        for (int i = 0; i < array.length; i++) {
            // Shorts are written as signed decimals, so 0x9001 becomes "-28671", which
            // Short.valueOf in stringsToShorts parses back to the same bits.
            strings[i] = String.valueOf(array[i]);
        }
        return strings;
    }

    private static short[] stringsToShorts(String[] strings) {
        short[] array = new short[strings.length];
        for (int i = 0; i < strings.length; i++) {
            array[i] = Short.valueOf(strings[i]);
        }
        return array;
    }

    private static short[] readShortArray(ByteBuffer in) {
        // The int count comes first; a count of 3 uses 4 + 3 * 2 = 10 bytes, and a negative count
        // throws NegativeArraySizeException.
        int arrayLength = in.getInt();
        short[] shortArray = new short[arrayLength];

        for (int index = 0; index < arrayLength; index++) {
            shortArray[index] = in.getShort();
        }

        return shortArray;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String toString() {
        StringBuffer b = new StringBuffer();
        b.append("DeviceInfo: " + manufacturer + ", " + model + ", " + deviceVersion + ", " + serialNumber);
        return b.toString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeInt sign-extends each short, and the Parcel constructor casts it back, so values
        // survive the round trip.
        dest.writeInt(standardVersion);
        dest.writeInt(vendorExtensionId);
        dest.writeInt(vendorExtensionVersion);
        dest.writeString(vendorExtensionDesc);
        dest.writeInt(functionalMode);
        dest.writeStringArray(shortsToStrings(operationsSupported));
        dest.writeStringArray(shortsToStrings(eventsSupported));
        dest.writeStringArray(shortsToStrings(devicePropertiesSupported));
        dest.writeStringArray(shortsToStrings(captureFormats));
        dest.writeStringArray(shortsToStrings(imageFormats));
        dest.writeString(manufacturer);
        dest.writeString(model);
        dest.writeString(deviceVersion);
        dest.writeString(serialNumber);
    }
}
