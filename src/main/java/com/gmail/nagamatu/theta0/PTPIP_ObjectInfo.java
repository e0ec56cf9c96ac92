package com.gmail.nagamatu.theta0;

import android.os.Parcel;
import android.os.Parcelable;

import java.nio.ByteBuffer;

/**
 * Metadata for one object handle, parsed from an ObjectInfo dataset and carried between components
 * as a Parcelable.
 */
public class PTPIP_ObjectInfo implements Parcelable
{

    /* Parcelable creator */
    public static final Parcelable.Creator CREATOR = new ObjectInfoCreator();

    /* handle of this object */
    public final int objectHandle;
    /*  0   4   UInt32    StorageID   ID of storage in which the object is stored. */
    public final int storageId;
    /*  4   2   UInt16    ObjectFormat    Object format code.  */
    public final short objectFormat;
    /*  6   2   UInt16    ProtectionStatus    Write-protection status. */
    public final short protectionStatus;
    /*  8   4   UInt32    ObjectCompressedSize    Size of object.   */
    public final int objectCompressedSize;
    /*  12   2   UInt16    ThumbnailFormat    Format of object's thumbnail image. */
    public final short thumbFormat;
    /*  14   4   UInt32    ThumbnailCompressedSize    Size of object's thumbnail image.   */
    public final int thumbCompressedSize;
    /*  18   4   UInt32    ThumbnailPixelWidth    Thumbnail width in pixels.  */
    public final int thumbPixWidth;
    /*  22   4   UInt32    ThumbnailPixelHeight   Thumbnail height in pixels. */
    public final int thumbPixHeight;
    /*  26   4   UInt32    ImagePixelWidth    Image width in pixels.  */
    public final int imagePixWidth;
    /*  30   4   UInt32    ImagePixelHeight   Image height in pixels. */
    public final int imagePixHeight;
    /*  34   4   UInt32    ImageBitDepth  Image bit depth. */
    public final int imageBitDepth;
    /*  38   4   UInt32    ParentObject    Parent object handle. */
    public final int parentObject;
    /*  42   2   UInt16    AssociationType    Association type of this object. */
    public final short associationType;
    /*  44   4   UInt32   Association Description  */
    public final int associationDesc;
    /*  48   4   UInt32    SequenceNumber  N-th capture in capture sequence.   */
    public final int sequenceNumber;
    /*  52   Filename: one length byte (UTF-16 characters including the null terminator), then the UTF-16 string.  */
    public final String filename;
    /*  Capture date, same length-prefixed UTF-16 encoding.  */
    public final String captureDate;
    /*  Modification date, same length-prefixed UTF-16 encoding.  */
    public final String modificationDate;
    /*  Keywords, same length-prefixed UTF-16 encoding.  */
    public final String keywords;

    /**
     * Reads fields in the offset order listed above, so reordering or skipping one shifts every
     * following field. UInt32 values above 0x7FFFFFFF arrive as negative ints, so 0xFFFFFFFF
     * becomes -1. UInt16 values above 0x7FFF likewise arrive as negative shorts.
     */
    public PTPIP_ObjectInfo(int objectHandle, ByteBuffer payload) {
        this.objectHandle = objectHandle;
        storageId                  = payload.getInt();
        objectFormat               = payload.getShort();
        protectionStatus           = payload.getShort();
        objectCompressedSize       = payload.getInt();
        thumbFormat                = payload.getShort();
        thumbCompressedSize        = payload.getInt();
        thumbPixWidth              = payload.getInt();
        thumbPixHeight             = payload.getInt();
        imagePixWidth              = payload.getInt();
        imagePixHeight             = payload.getInt();
        imageBitDepth              = payload.getInt();
        parentObject               = payload.getInt();
        associationType            = payload.getShort();
        associationDesc            = payload.getInt();
        sequenceNumber             = payload.getInt();
        filename                   = readString(payload);
        captureDate                = readString(payload);
        modificationDate           = readString(payload);
        keywords                   = readString(payload); 
    }

    /**
     * Must read in exactly the order writeToParcel writes. The handle comes first here even though
     * the payload does not carry it.
     */
    PTPIP_ObjectInfo(Parcel in) {
        objectHandle               = in.readInt();
        storageId                  = in.readInt();
        objectFormat               = (short) in.readInt();
        protectionStatus           = (short) in.readInt();
        objectCompressedSize       = in.readInt();
        thumbFormat                = (short) in.readInt();
        thumbCompressedSize        = in.readInt();
        thumbPixWidth              = in.readInt();
        thumbPixHeight             = in.readInt();
        imagePixWidth              = in.readInt();
        imagePixHeight             = in.readInt();
        imageBitDepth              = in.readInt();
        parentObject               = in.readInt();
        associationType            = (short) in.readInt();
        associationDesc            = in.readInt();
        sequenceNumber             = in.readInt();
        filename                   = in.readString();
        captureDate                = in.readString();
        modificationDate           = in.readString();
        keywords                   = in.readString();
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

        // A payload too short for the string also gives null, with the length byte already
        // consumed.
        return text;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String toString() {
        StringBuffer b = new StringBuffer();
        // %04X pads to at least four hex digits, and larger handles print in full.
        b.append("ObjectInfo[" + String.format("0x%04X",objectHandle) + "]");

        if (filename != null) {
            b.append(": ");
            b.append(filename);
        }

        if (captureDate != null) {
            b.append(", ");
            b.append(captureDate);
        }
        // The size is shown only when both values are positive. This also hides UInt32 sizes that
        // read as negative.
        if (imagePixWidth > 0 && imagePixHeight > 0) {
            b.append(" ");
            b.append(imagePixWidth);
            b.append("x");
            b.append(imagePixHeight);
        }

        return b.toString();
    }

    /**
     * Parcelable implementation. Writes out fields of this object to {@link Parcel}
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the Parcel constructor. Shorts are written as sign-extended ints.
        dest.writeInt(objectHandle);
        dest.writeInt(storageId);
        dest.writeInt(objectFormat);
        dest.writeInt(protectionStatus);
        dest.writeInt(objectCompressedSize);
        dest.writeInt(thumbFormat);
        dest.writeInt(thumbCompressedSize);
        dest.writeInt(thumbPixWidth);
        dest.writeInt(thumbPixHeight);
        dest.writeInt(imagePixWidth);
        dest.writeInt(imagePixHeight);
        dest.writeInt(imageBitDepth);
        dest.writeInt(parentObject);
        dest.writeInt(associationType);
        dest.writeInt(associationDesc);
        dest.writeInt(sequenceNumber);
        dest.writeString(filename);
        dest.writeString(captureDate);
        dest.writeString(modificationDate);
        dest.writeString(keywords);
    }
}
