package com.fenvevan.util;

import android.os.Parcel;
import android.os.Parcelable;

/** Turns a Parcelable into bytes for storage, and back. */
public final class ParcelUtils {

    private ParcelUtils() {
    }

    public static byte[] encode(Parcelable parcelable) {
        Parcel parcel = Parcel.obtain();
        try {
            parcelable.writeToParcel(parcel, 0);
            return parcel.marshall();
        } finally {
            parcel.recycle();
        }
    }

    /**
     * The object stored in data. Missing data, or data the creator cannot read, throws, so callers
     * can fall back to the source the bytes were made from.
     */
    public static <T> T decode(byte[] data, Parcelable.Creator<T> creator) {
        if (data == null || data.length == 0) {
            throw new IllegalArgumentException("No parcel data");
        }
        Parcel parcel = Parcel.obtain();
        try {
            parcel.unmarshall(data, 0, data.length);
            parcel.setDataPosition(0);
            return creator.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }
}
