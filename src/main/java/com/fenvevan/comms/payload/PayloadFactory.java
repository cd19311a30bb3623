/*
 * Builds typed payload objects from JSON envelope strings. create(String) reads a header with Gson
 * to get the subsystem and packet type, then the three-argument create streams through the same
 * JSON to the "Payload" key. It deserialises that value into the class chosen by mapToClass.
 * Failures are logged and produce null.
 */
package com.fenvevan.comms.payload;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.fenvevan.comms.packet.StructuredPacketHeader;
import com.fenvevan.util.LogUtils;

import java.io.StringReader;

public class PayloadFactory {

    /**
     * Top-level keys are skipped until "Payload" is found; keys after it are never read, and a
     * missing key or any exception yields null.
     */
    public static  <T> T create(int subSystem, int packetType, String data) {
        try {
            JsonReader reader = new JsonReader(new StringReader(data));
            reader.beginObject();

            while (reader.hasNext()) {
                String name = reader.nextName();
                if ("Payload".equals(name)) {
                    return new Gson().fromJson(reader, mapToClass(subSystem, packetType));
                }
                reader.skipValue();
            }
        } catch (Exception e) {
            LogUtils.e(e);
        }
        return null;
    }

    private static Class mapToClass(int subSystem, int packetType) {
        // Only the subsystem is used, and the packet type is ignored; CARD maps to ChatCardPayload
        // and any other subsystem yields null.
        if (subSystem == SubsystemType.CARD) {
            return ChatCardPayload.class;
        }
        return null;
    }

    public static <T> T create(String data) {
        T result = null;
        // Null or empty data returns null without parsing; otherwise the whole string is parsed
        // twice, once for the header and once for the payload.
        if (!TextUtils.isEmpty(data)) {
            try {
                StructuredPacketHeader header = new Gson().fromJson(data, StructuredPacketHeader.class);

                result = PayloadFactory.create(header.getSubSystem(), header.getPacketType(), data);
            } catch (Exception e) {
                LogUtils.e(e);
            }
        }
        return result;
    }
}
