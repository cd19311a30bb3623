/*
 * Holds one custom emoticon frame decoded from an ASN-encoded stream: its name, optional shortcut,
 * bitmap, frame grid counts and frame time. Fields are filled only through decode. Encode is
 * refused, and getByteCount estimates memory use from the decoded fields.
 */
package com.fenvevan.util.cache;

import android.graphics.Bitmap;

import com.fenvevan.markup.emoticon.ASNDecoder;
import com.fenvevan.util.BitmapUtils;
import com.fenvevan.util.FileUtils;
import com.fenvevan.util.LogUtils;
import com.fenvevan.util.StringUtils;

import java.io.InputStream;

public class CustomEmoticonData implements Cacheable {

    private Bitmap bmp;
    private String name;
    private String shortCut;
    private int frameCountW;
    private int frameCountH;
    private int frameTime;

    /**
     * Tag values handed to ASNDecoder. The optional field tags are offsets from PRIM.
     */
    private static final int PRIM = 0, FRAME_IMAGE = 111, FRAME_IMAGE_SHORTCUT = PRIM + 0x81,
            FRAME_IMAGE_DATA = PRIM + 0x82, FRAME_IMAGE_FRAME_COUNT_W = PRIM + 0x83,
            FRAME_IMAGE_FRAME_COUNT_H = PRIM + 0x84, FRAME_IMAGE_TIME = PRIM + 0x85;

    @Override
    public byte[] encode() {
        throw new RuntimeException("encode not supported");
    }

    @Override
    public void decode(InputStream input) {
        try {
            // The whole stream is read into memory before parsing. seqPos marks the end of the
            // frame sequence, which bounds each optional-field check and the final skip.
            ASNDecoder dec = new ASNDecoder(FileUtils.readFully(input));
            dec.skipHeader();
            int seqPos = dec.parseTL(FRAME_IMAGE);

            name = dec.getUTF8String();

            // Optional fields are checked in this order, and each is read only when peekOptType
            // finds it inside the sequence. Absent fields keep null or zero.
            if (dec.peekOptType(FRAME_IMAGE_SHORTCUT, seqPos)) {
                shortCut = dec.getUTF8String(FRAME_IMAGE_SHORTCUT);
            }

            if (dec.peekOptType(FRAME_IMAGE_DATA, seqPos)) {
                bmp = BitmapUtils.decode(dec.getOctetString(FRAME_IMAGE_DATA));
            }

            if (dec.peekOptType(FRAME_IMAGE_FRAME_COUNT_W, seqPos)) {
                frameCountW = dec.getInteger(FRAME_IMAGE_FRAME_COUNT_W);
            }

            if (dec.peekOptType(FRAME_IMAGE_FRAME_COUNT_H, seqPos)) {
                frameCountH = dec.getInteger(FRAME_IMAGE_FRAME_COUNT_H);
            }

            if (dec.peekOptType(FRAME_IMAGE_TIME, seqPos)) {
                frameTime = dec.getInteger(FRAME_IMAGE_TIME);
            }

            dec.skipUntil(seqPos);
        } catch (Exception e) {
            // Any parse failure is logged and swallowed, so fields decoded before the error stay
            // set.
            LogUtils.e("Failed to decode custom emoticon frame", e);
        }
    }

    @Override
    public int getByteCount() {
        // Bitmap and string sizes plus 12 bytes for the three int fields.
        return BitmapUtils.getByteCount(bmp) + StringUtils.byteCount(name) + StringUtils.byteCount(shortCut)
                + 4 + 4 + 4;
    }

    public Bitmap getBitmap() {
        return bmp;
    }

    public int getCacheableType() {
        return 3;
    }

    public String getName() {
        return name;
    }

    public String getShortCut() {
        return shortCut;
    }

    public int getFrameCountW() {
        return frameCountW;
    }

    public int getFrameCountH() {
        return frameCountH;
    }

    public int getFrameTime() {
        return frameTime;
    }
}
