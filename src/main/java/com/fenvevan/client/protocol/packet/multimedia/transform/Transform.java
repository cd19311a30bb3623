package com.fenvevan.client.protocol.packet.multimedia.transform;

import com.fenvevan.client.protocol.nio.exception.ProtocolDecoderException;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Base class for transforms. On the wire a transform is a 4-byte length, then a 4-byte type, then
 * the body.
 */
public abstract class Transform {

    /**
     * Encode the specified transform into the ByteBuffer, prefixed with its length.
     * 
     * @param buf
     *            the buffer
     * @param transform
     *            the transform, or null for none
     * @param version
     *            the MXit protocol version
     */
    public static void encode(final ByteBuffer buf, final Transform transform, final int version) {
        // Remembers where the length goes so it can be filled in once the body size is known.
        final int lenpos = buf.position();

        // placeholder for the length field
        buf.putInt(0);

        // A null transform is written as a zero length with nothing after it. For version 71 and
        // above, decode reads that as "no transform".
        if (transform != null) {
            buf.putInt(transform.getType());
            transform.doEncode(buf, version);
        }

        // set the length of the encoded data
        final int pos = buf.position();
        ((Buffer) buf).position(lenpos);
        // The length does not count its own 4 bytes. For example, a ManipulateImage whose format
        // encodes to 3 bytes gives 4 + 16 + 3 = 23.
        buf.putInt(pos - lenpos - 4);
        ((Buffer) buf).position(pos);
    }

    /**
     * Decode a transform from the buffer.
     * 
     * @param buf
     *            the buffer
     * @param version
     *            the MXit protocol version
     * @return the transform, or null if none was sent
     * @throws ProtocolDecoderException
     *             if the transform type is unknown
     */
    public static Transform decode(final ByteBuffer buf, final int version) throws ProtocolDecoderException {

        // When the type is not sent, it defaults to ManipulateImage.
        int transformType = 1;

        // Before version 71, the length and type ints are read and discarded, and a
        // ManipulateImage body is always decoded.
        if (version < 71) {
            buf.getInt();
            buf.getInt();
        } else {

            // read the transform size; zero means no transform
            if (buf.getInt() == 0) {
                return null;
            }

            transformType = buf.getInt();
        }

        Transform transform;

        switch (transformType) {
            case 1:
                transform = new ManipulateImage();
                transform.doDecode(buf, version);
                break;
            default:
                // An unknown type stops decoding, and the body bytes that follow are left unread.
                throw new ProtocolDecoderException("Transform: cannot parse request, invalid transform: "
                        + transformType);
        }

        return transform;
    }

    /**
     * @return the TYPE
     */
    public abstract int getType();

    public abstract void doEncode(ByteBuffer buffer, int version);

    /**
     * @param buf
     */
    public abstract void doDecode(ByteBuffer buf, int version);
}
