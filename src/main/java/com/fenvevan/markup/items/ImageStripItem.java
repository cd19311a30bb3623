/*
 * Holds an image strip either as raw encoded bytes or as a decoded Bitmap, and converts it to a
 * flat byte record and back for caching. encode writes the name, data length, data, validator, fw,
 * fh and layer in that order through a DataOutputStream, and decode reads them back in the same
 * order, so the two methods must change together. getBitmap decodes the raw bytes into a Bitmap
 * the first time it is called and then drops them, so any later getBytes re-encodes the bitmap as
 * PNG. The item adds no text and is not renderable in the markup flow.
 */
package com.fenvevan.markup.items;

import android.content.Context;
import android.graphics.Bitmap;

import com.fenvevan.markup.parser.TextStyle;
import com.fenvevan.markup.utility.AppState;
import com.fenvevan.util.BitmapUtils;
import com.fenvevan.util.FileUtils;
import com.fenvevan.util.LogUtils;
import com.fenvevan.util.StringUtils;
import com.fenvevan.util.cache.Cacheable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

public class ImageStripItem extends MarkupItem implements Cacheable {

    /**
     * Largest data length decode accepts, 2,000,000 bytes; a larger length in the record throws,
     * and decode's catch logs it.
     */
    private static final int MAX_DATA_LEN = 2 * 1000000;

    private String validator;
    public boolean gotLatest;

    public int err;
    public int layer;

    public int fw, fh;

    public String nm;

    /**
     * Pending encoded image data, set by setBytes or decode; it is set to null once getBitmap has
     * turned it into bmp.
     */
    private byte[] bytes;

    private Bitmap bmp;


    @Override
    public boolean isRenderable() {
        return false;
    }

    @Override
    public int getType() {
        return TYPE_IMAGESTRIP;
    }

    @Override
    public CharSequence getCharSequence(Context ctx, boolean spannable, final AppState appState) {
        return null;
    }

    @Override
    public String getText() {
        return null;
    }

    @Override
    public TextStyle getTextState(int linkColour) {
        return null;
    }

    public String getValidator() {
        return validator;
    }

    public void setValidator(String validator) {
        this.validator = validator;
    }

    public void setBytes(byte[] bytes) {
        this.bytes = bytes;
    }

    /**
     * Prefers the raw bytes; once getBitmap has consumed them it falls back to PNG-encoding bmp,
     * and it returns null when neither is set, which encode writes as length 0.
     */
    private byte[] getBytes() {
        byte[] result;

        if (bytes != null) {
            result = bytes;
        }
        else if (bmp != null) {
            result = BitmapUtils.encodeAsPng(bmp);
        }
        else {
            result = null;
        }

        return result;
    }

    @Override
    public byte[] encode() {

        try {
            ByteArrayOutputStream bis = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bis);

            // writeUTF throws on a null string, so a null nm or validator makes encode log the
            // exception and return null.
            dos.writeUTF(nm);
            byte[] bytesToEncode = getBytes();
            if (bytesToEncode != null) {
                // The length prefix tells decode how many data bytes to read; 0 means no image
                // data.
                dos.writeInt(bytesToEncode.length);
            }
            else {
                dos.writeInt(0);
            }
            if (bytesToEncode != null) {
                dos.write(bytesToEncode);
            }
            dos.writeUTF(this.validator);
            dos.writeInt(this.fw);
            dos.writeInt(this.fh);
            dos.writeInt(this.layer);
            return bis.toByteArray();
        }
        catch (Exception ex) {
            LogUtils.e("Could not encode image strip", ex);
        }

        return null;
    }

    @Override
    public void decode(InputStream inputStream) {
        try {
            // The whole stream is read into memory first, and the fields are then parsed from that
            // byte array.
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(FileUtils.readFully(inputStream)));

            nm = dis.readUTF();

            int datLen = dis.readInt();
            if (datLen > MAX_DATA_LEN)
                throw new RuntimeException("Exceeded image strip data len: " + datLen);

            // For a length of 0 no array is allocated, so bytes keeps whatever value it held
            // before.
            if (datLen > 0) {
                bytes = new byte[datLen];
                dis.read(bytes);
            }

            this.validator = dis.readUTF();
            this.fw = dis.readInt();
            this.fh = dis.readInt();
            this.layer = dis.readInt();
        }
        catch (Exception ex) {
            // On failure, fields already read keep their new values and the remaining fields keep
            // their old ones.
            LogUtils.e("Could not decode image strip", ex);
        }
    }

    @Override
    public int getByteCount() {

        // getBitmap runs before bytes is counted, and it may set bytes to null, so pending data is
        // counted only as the decoded bitmap and not also as raw bytes.
        int bitmapCount = BitmapUtils.getByteCount(getBitmap());
        int itemCount = 0;
        itemCount += StringUtils.byteCount(nm);
        itemCount += bytes != null ? bytes.length : 0;
        itemCount += StringUtils.byteCount(this.validator);
        // The three ints fw, fh and layer take 4 bytes each.
        itemCount += 4;
        itemCount += 4;
        itemCount += 4;

        return itemCount + bitmapCount;
    }

    /*
     * If not already created decode from flat representation for on demand bitmap initialisation
     */
    @Override
    public Bitmap getBitmap() {
        // For example, after setBytes(png) the first call decodes the data and clears bytes; later
        // calls return the same bmp without decoding again.
        if (bytes != null) {
            bmp = BitmapUtils.decode(bytes);
            bytes = null;
        }

        return bmp;
    }

    @Override
    public int getCacheableType() {
        return 2;
    }
}
