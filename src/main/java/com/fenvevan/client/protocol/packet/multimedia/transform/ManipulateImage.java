/*
 * Carries the image-manipulation parameters of a file transform and moves them into and out of a
 * ByteBuffer. Transform.encode writes the length prefix and the type before it calls doEncode.
 * Transform.decode builds this class with the no-arg constructor for type 1 and then calls
 * doDecode. So these two methods handle only the five fields, and both must use the same field
 * order.
 */
package com.fenvevan.client.protocol.packet.multimedia.transform;

import com.fenvevan.client.protocol.util.UTF8;

import java.nio.ByteBuffer;

public class ManipulateImage extends Transform {

    /**
     * Returned by getType and written by Transform.encode. It must stay equal to the case that
     * Transform.decode maps to this class.
     */
    public static final int TYPE = 1;

    private int width;
    private int height;
    private int aspectType;
    private int colourDepth;
    private String format;

    /**
     * Leaves every field at its default until Transform.decode fills them through doDecode.
     */
    public ManipulateImage() {
    }

    /**
     * @param width
     * @param height
     * @param aspectType
     * @param colourDepth
     * @param format
     */
    public ManipulateImage(final int width,
                           final int height,
                           final int aspectType,
                           final int colourDepth,
                           final String format) {
        this.width = width;
        this.height = height;
        this.aspectType = aspectType;
        this.colourDepth = colourDepth;
        this.format = format;
    }

    @Override
    public void doEncode(final ByteBuffer buffer, final int version) {
        // Writes four ints and then the format bytes. doDecode reads them back in this exact
        // order, so a change here must be made there too.
        buffer.putInt(width);
        buffer.putInt(height);
        buffer.putInt(aspectType);
        buffer.putInt(colourDepth);
        buffer.put(UTF8.getBytes(format));
    }

    /**
     * @param buf
     */
    @Override
    public void doDecode(final ByteBuffer buf, final int version) {
        this.width = buf.getInt();
        this.height = buf.getInt();
        this.aspectType = buf.getInt();
        this.colourDepth = buf.getInt();
        this.format = UTF8.getString(buf);
    }

    @Override
    public int getType() {
        return TYPE;
    }

    /**
     * @return the width
     */
    public int getWidth() {
        return width;
    }

    /**
     * @return the height
     */
    public int getHeight() {
        return height;
    }

    /**
     * @return the aspectType
     */
    public int getAspectType() {
        return aspectType;
    }

    /**
     * @return the colourDepth
     */
    public int getColourDepth() {
        return colourDepth;
    }

    /**
     * @return the format
     */
    public String getFormat() {
        return format;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("ManipulateImage {");
        sb.append("width=[" + this.width);
        sb.append("] height=[" + this.height);
        sb.append("] aspectType=[" + this.aspectType);
        sb.append("] colourDepth=[" + this.colourDepth);
        sb.append("] format=[" + this.format);
        sb.append("]}");

        return sb.toString();
    }
}
