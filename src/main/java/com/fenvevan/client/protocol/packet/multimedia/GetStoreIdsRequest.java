/*
 * Encodes and decodes a request chunk holding a list of file name and MIME type pairs.
 * getChunkBytes writes a 32-bit count followed by each pair as two UTF8 strings. setChunkBytes
 * reads them back in that order and rebuilds each pair through addFileName. The filenames list is
 * the one piece of state that both directions and callers share.
 */
package com.fenvevan.client.protocol.packet.multimedia;

import com.fenvevan.client.protocol.nio.exception.ProtocolDecoderException;
import com.fenvevan.client.protocol.util.UTF8;

import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.List;

/**
 * 
 * The <code>GetStoreIdsRequest</code> chunk carries a list of file names and MIME types for which store ids are
 * requested.
 * 
 */
public class GetStoreIdsRequest extends Chunk
{
    /**
     * getFilenames returns this list itself, so a caller's additions are what the next
     * getChunkBytes writes.
     */
    private final List<FileName> filenames;

    public GetStoreIdsRequest()
    {
        filenames = new LinkedList<FileName>();
    }

    /**
     * GetStoreIdsResponse returns the same type 15, so the type byte alone does not tell a request
     * from a response.
     */
    public byte getChunkType()
    {
        return 15;
    }

    /**
     * {@inheritDoc}
     */
    public ByteBuffer getChunkBytes(ByteBuffer buffer, boolean isUtf8Expected, int version)
    {
        int sizePos = putHeader(buffer);
        // The count is a full 32-bit int, unlike the 16-bit count in GetFileOperationResponse.
        buffer.putInt(filenames.size());

        for (FileName item : filenames)
        {
            buffer.put(UTF8.getBytes(item.filename));
            buffer.put(UTF8.getBytes(item.mimeType));
        }

        patchSize(buffer, sizePos);

        return buffer;
    }

    /**
     * {@inheritDoc}
     */
    public boolean setChunkBytes(ByteBuffer buf, int version) throws ProtocolDecoderException
    {
        byte chunkType = buf.get();
        if (chunkType != getChunkType())
        {
            throw new RuntimeException("Not a GetStoreIdsRequest: (" + chunkType + ")");
        }

        int size;

        try
        {
            // Unlike GetStoreIdsResponse, no size > 0 check guards the body, so the count is read
            // whatever the size says.
            size = buf.getInt();
            int numFilenames = buf.getInt();        
            
            for (int j = 0; j < numFilenames; j++)
            {
                String filename = UTF8.getString(buf);
                String mimeType = UTF8.getString(buf);
                // An empty MIME type is stored as null
                if (mimeType.length() == 0)
                {
                    mimeType = null;
                }
                // Pairs are appended to the existing list without clearing it, and pairs decoded
                // before an exception remain in it.
                addFileName(new FileName(filename, mimeType));
            }
        }
        catch (Exception e)
        {
            // Any body read failure, such as a buffer underflow, surfaces as a
            // ProtocolDecoderException without the cause; a wrong type byte instead escapes above
            // as a RuntimeException.
            throw new ProtocolDecoderException("GetStoreIdsRequest.setChunkBytes: cannot parse request");
        }

        if (log.isDebugEnabled())
        {
            log.debug("GetStoreIdsRequest: size=" + size + ", remaining=" + buf.remaining());
        }

        return true;
    }

    public final void addFileName(FileName filename)
    {
        filenames.add(filename);
    }

    public final List<FileName> getFilenames()
    {
        return filenames;
    }

    public String toString()
    {
        StringBuilder sb = new StringBuilder("GetStoreIdsRequest {");
        sb.append(super.toString()).append(" ");
        for (FileName item : filenames)
        {
            sb.append(item.toString()).append(" ");
        }
        sb.append("}");
        return sb.toString();
    }

    /**
     * Inner, non-static class, so an instance needs an enclosing request; getChunkBytes reads its
     * fields directly rather than through the getters.
     */
    public class FileName
    {
        protected String filename;
        protected String mimeType;

        public FileName(String filename, String mimeType)
        {
            this.filename = filename;
            this.mimeType = mimeType;
        }

        public String getFilename()
        {
            return filename;
        }

        public void setFilename(String filename)
        {
            this.filename = filename;
        }

        public String getMimeType()
        {
            return mimeType;
        }

        public void setMimeType(String mimeType)
        {
            this.mimeType = mimeType;
        }

        public String toString()
        {
            StringBuilder sb = new StringBuilder("FileName {");
            sb.append("filename=[").append(filename).append("] ");
            sb.append("mimeType=[").append(mimeType);
            sb.append("]}");
            return sb.toString();
        }
    }
}
