/*
 * Answers a fragment transfer as chunk type 17. It carries a unique id and a total length, or no
 * body at all when built as an error packet. getChunkBytes writes the header and, for a normal
 * packet, the twelve body bytes followed by patchSize. setChunkBytes reads the body only when the
 * header size is positive.
 */
package com.fenvevan.client.protocol.packet.multimedia;

import com.fenvevan.client.protocol.nio.exception.ProtocolDecoderException;

import java.nio.ByteBuffer;

public class StartReceiveFragmentResponse extends Chunk {

    private boolean errorPacket = false;

    private long uniqueId = 0;
    private int totalLength = 0;

    /**
     * Constructor for StartReceiveFragmentResponse
     */
    public StartReceiveFragmentResponse() {
    }

    @Override
    public byte getChunkType() {
        return 17;
    }

    public StartReceiveFragmentResponse(boolean errorPacket, long uniqueId, int totalLength) {
        this();
        this.errorPacket = errorPacket;
        this.uniqueId = uniqueId;
        this.totalLength = totalLength;
    }

    @Override
    public ByteBuffer getChunkBytes(ByteBuffer buffer, boolean isUtf8Expected, int version) {
        int sizePos = putHeader(buffer);

        // An error packet writes only the header, and patchSize is called only on the normal path.
        if (!errorPacket) {
            buffer.putLong(uniqueId);
            buffer.putInt(totalLength);

            // patch chunk header size after writing content.
            patchSize(buffer, sizePos);
        }
        return buffer;
    }

    @Override
    protected boolean setChunkBytes(ByteBuffer buf, int version) throws ProtocolDecoderException {
        byte chunkType = buf.get();
        if (chunkType != getChunkType()) {
            throw new RuntimeException("Not a StartReceiveFragmentResponse: (" + chunkType + ")");
        }

        int size;
        try {

            size = buf.getInt();

            // With a size of zero the fields keep their initial 0. errorPacket itself is never
            // read from the buffer, so a decoded instance always has it false.
            if (size > 0) {
                this.uniqueId = buf.getLong();
                this.totalLength = buf.getInt();
            }

        } catch (Exception ex) {
            throw new ProtocolDecoderException("StartReceiveFragmentResponse: cannot parse request");
        }

        if (log.isDebugEnabled()) {
            log.debug("StartReceiveFragmentResponse: size=" + size + ", remaining=" + buf.remaining());
        }

        return true;
    }

    public long getUniqueId() {
        return uniqueId;
    }

    public int getTotalLength() {
        return totalLength;
    }

	@Override
    public String toString() {
        StringBuilder sb = new StringBuilder("StartReceiveFragmentResponse {" + super.toString());
        sb.append(" uniqueId=[").append(uniqueId);
        sb.append("] totalLength=[").append(totalLength);
        sb.append("]}");
        return sb.toString();

    }


}
