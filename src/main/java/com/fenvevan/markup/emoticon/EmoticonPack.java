/*
 * Decodes an emoticon pack from its binary message and splits its images into individual
 * emoticons. The constructor runs process, which skips the header and reads the pack's fields in a
 * fixed order. That order is an enumerated value, the pack image and the frame grid, then an
 * optional name, emoticon descriptors and frame time within the pack's bounds. setEmoticonImages
 * then decodes the pack image and gives emoticons a bitmap cut from their grid cell or from their
 * own image.
 */
package com.fenvevan.markup.emoticon;

import android.graphics.Bitmap;

import com.fenvevan.util.BitmapUtils;

import java.util.Vector;

public final class EmoticonPack {

    private static final int EMOTICON_PACK = 108;

    private static final int FRAMESET_NAME = 133;

    private static final int FRAME_IMAGE_DESC = 166;

    private static final int FRAME_TIME = 135;

    private static final int PRIM = 0;

    public int recordStoreId;

    public long storeId;

    public String name;

    public String description = "";

    private int time;

    public int frameCountW;

    public int frameCountH;

    public static final int DEFAULT_TIME = 100;

    public OldEmoticon[] emoticons = null;

    public byte[] pngdata;

    private final ASNDecoder decoder;

    public static void init() {
    }

    public EmoticonPack(byte[] data) {
        decoder = new ASNDecoder(data);
        process();
        setEmoticonImages();
    }

    public Bitmap createImage() {
        Bitmap image = BitmapUtils.decode(pngdata);
        // The encoded bytes are dropped once they are decoded.
        pngdata = null;
        return image;
    }

    public int getTime() {
        // A missing or non-positive time falls back to DEFAULT_TIME.
        return time > 0 ? time : DEFAULT_TIME;
    }

    public void process() {
        decoder.setIdx(ASNDecoder.DATA_START);/* skip the message header */
        int endidx = decoder.parseTL(EMOTICON_PACK);

        // The enumerated value is read only to advance the cursor.
        decoder.getEnum();

        pngdata = decoder.getOctetString();
        // An empty image is stored as null, which makes setEmoticonImages do nothing.
        if (pngdata.length == 0)
            pngdata = null;
        this.frameCountW = decoder.getInteger();
        this.frameCountH = decoder.getInteger();
        // Optional fields are read only while the cursor is still inside the pack, so bytes after
        // the pack are not taken for them.
        if (decoder.peekOptType(FRAMESET_NAME, endidx)) {
            name = decoder.getUTF8String(FRAMESET_NAME);
        }
        Vector<OldEmoticon> emoticonsVector = new Vector<OldEmoticon>();
        if (decoder.peekOptType(FRAME_IMAGE_DESC, endidx)) {
            int seqendidx = decoder.parseTL(FRAME_IMAGE_DESC);

            // Each OldEmoticon parses its own descriptor and advances the shared decoder;
            // skipUntil then throws if the last one read past the sequence.
            while (decoder.idx < seqendidx) {
                OldEmoticon emoticon = new OldEmoticon(this);
                emoticon.parse(decoder);
                emoticonsVector.addElement(emoticon);
            }
            decoder.skipUntil(seqendidx);
        }
        if (decoder.peekOptType(FRAME_TIME, endidx)) {
            time = decoder.getInteger(FRAME_TIME);
        }
        emoticons = new OldEmoticon[emoticonsVector.size()];
        for (int i = 0; i < emoticons.length; i++)
            emoticons[i] = emoticonsVector.elementAt(i);
        emoticonsVector.removeAllElements();
    }

    /**
     * Cuts the individual emoticon bitmaps out of the pack's bitmap, or out of
     * an emoticon's own image data where it has some.
     */
    void setEmoticonImages() {
        // Bitmaps are assigned only when the pack itself has an image; without one, emoticons that
        // have their own image data get none either.
        if (pngdata != null && pngdata.length > 0) {
            if (frameCountW <= 0 || frameCountH <= 0) {
                throw new RuntimeException("invalid frame count " + frameCountW + "x" + frameCountH);
            }
            Bitmap frameBitmap = BitmapUtils.decode(pngdata);

            int width = frameBitmap.getWidth();
            int height = frameBitmap.getHeight();
            // Example: a 128×64 sheet with a 4×2 grid gives 32×32 cells, and emoticon 5 sits at
            // column 5 % 4 = 1 and row 5 / 4 = 1, so it is cut from (32, 32).
            int xDelta = width / frameCountW;
            int yDelta = height / frameCountH;

            for (int i = 0; i < emoticons.length; i++) {
                // Emoticons without their own pngdata are cut from the pack bitmap.
                if (emoticons[i].getPngdata() == null
                        && emoticons[i].getFrameCount() == 0) {
                    emoticons[i].setSimpleBitmap(
                            Bitmap.createBitmap(frameBitmap, (i % frameCountW) * xDelta,
                                    (i / frameCountW) * yDelta, xDelta, yDelta));
                } else if (emoticons[i].getFrameCount() == 0) {
                    // An emoticon with its own image takes the bottom-right cell of its grid: a
                    // 96×32 image with 3×1 frames gives a 32×32 cut at (64, 0). Emoticons with a
                    // non-zero frame count get no bitmap here.
                    Bitmap eFrame = BitmapUtils.decode(emoticons[i].getPngdata());
                    int eWidth = eFrame.getWidth();
                    int exDelta = eWidth / emoticons[i].getFrameCountW();
                    int eHeight = eFrame.getHeight();
                    int eyDelta = eHeight / emoticons[i].getFrameCountH();
                    emoticons[i].setSimpleBitmap(
                            Bitmap.createBitmap(eFrame, eWidth - exDelta, eHeight - eyDelta,
                                    exDelta, eyDelta));
                    // Its encoded bytes are released once the frame is cut.
                    emoticons[i].setPngData(null);
                }
            }
        }
    }
}
