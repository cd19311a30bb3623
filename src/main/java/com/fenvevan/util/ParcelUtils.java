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

    /** The object stored in data, or null when there is none or it cannot be read. */
    public static <T> T decode(byte[] data, Parcelable.Creator<T> creator) {
        if (data == null || data.length == 0) {
            return null;
        }
        Parcel parcel = Parcel.obtain();
        try {
            parcel.unmarshall(data, 0, data.length);
            parcel.setDataPosition(0);
            return creator.createFromParcel(parcel);
        } catch (RuntimeException e) {
            LogUtils.w("Could not decode parcel", e);
            return null;
        } finally {
            parcel.recycle();
        }
    }
}
