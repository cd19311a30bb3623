/*
 * Encodes and decodes the answer to a store-id request: a 32-bit count followed, for each file, by
 * a name, an integer result, a 64-bit store id and a MIME type. getChunkBytes writes those four
 * fields per item between putHeader and patchSize. setChunkBytes reads them back in the same order
 * and rebuilds each entry through addFileItem into the shared fileItems list. It uses the same
 * chunk type, 15, as GetStoreIdsRequest.
 */
package com.fenvevan.client.protocol.packet.multimedia;

import com.fenvevan.client.protocol.nio.exception.ProtocolDecoderException;
import com.fenvevan.client.protocol.util.UTF8;

import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.List;

/**
 * <p>
 * The <code>GetStoreIdsResponse</code> chunk carries a result and a store id for each file named in a
 * {@link GetStoreIdsRequest}.
 * </p>
 * 
 */
public class GetStoreIdsResponse extends Chunk
{
    /**
     * getFileItems returns this list itself, so items callers add there, directly or through
     * addFileItem, are written by the next getChunkBytes.
     */
    private final List<FileItem> fileItems;

    public GetStoreIdsResponse()
    {
        fileItems = new LinkedList<FileItem>();
    }

    public byte getChunkType()
    {
        return 15;
    }

    /**
     * {@inheritDoc}
     */
    public ByteBuffer getChunkBytes(ByteBuffer buffer, boolean isUtf8Expected, int version)
    {
        // The position from putHeader is handed to patchSize after the last item, so patchSize
        // must remain the final write.
        int sizePos = putHeader(buffer);
        buffer.putInt(fileItems.size());

        for (FileItem item : fileItems)
        {
            // Each item is written as name, result, store id, MIME type, the exact order
            // setChunkBytes reads, so the two must change together.
            buffer.put(UTF8.getBytes(item.filename));
            buffer.putInt(item.result);
            buffer.putLong(item.storeId);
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
            throw new RuntimeException("Not a GetStoreIdsResponse: (" + chunkType + ")");
        }

        int size;

        try
        {
            size = buf.getInt();

            // A non-positive size skips the body entirely, so a header-only chunk decodes without
            // adding any items.
            if (size > 0)
            {
                int numFilenames = buf.getInt();
                
                for (int j = 0; j < numFilenames; j++)
                {
                    String filename = UTF8.getString(buf);
                    int result = buf.getInt();
                    long storeId = buf.getLong();
                    // The MIME type is kept as read, so an empty one stays an empty string here,
                    // while GetStoreIdsRequest turns it into null.
                    String mimeType = UTF8.getString(buf);
                    // Items are appended without clearing the list, and items decoded before a
                    // failure remain in it.
                    addFileItem(new FileItem(filename, result, storeId, mimeType));
                }
            }
        }
        catch (Exception e)
        {
            // An underflow or any other body error becomes a ProtocolDecoderException without the
            // cause; a wrong type byte escapes earlier as a RuntimeException.
            throw new ProtocolDecoderException("GetStoreIdsResponse.setChunkBytes: cannot parse request");
        }

        if (log.isDebugEnabled())
        {
            log.debug("GetStoreIdsResponse: size=" + size + ", remaining=" + buf.remaining());
        }

        return true;
    }

    public List<FileItem> getFileItems()
    {
        return fileItems;
    }

    public void addFileItem(FileItem fileItem)
    {
        fileItems.add(fileItem);
    }

    public String toString()
    {
        StringBuilder sb = new StringBuilder("GetStoreIdsResponse {");
        sb.append(super.toString()).append(" ");
        for (FileItem item : fileItems)
        {
            sb.append(item.toString()).append(" ");
        }
        sb.append("}");

        return sb.toString();
    }

    /**
     * Inner, non-static class, so an instance needs an enclosing response; result is carried as a
     * plain int that this class never interprets.
     */
    public class FileItem
    {
        protected String filename;
        protected int result;
        protected long storeId;
        protected String mimeType;
        
        public FileItem(String filename, int result, long storeId, String mimeType)
        {
            this.filename = filename;
            this.result = result;
            this.storeId = storeId;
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

        public int getResult()
        {
            return result;
        }

        public void setResult(int result)
        {
            this.result = result;
        }

        public long getStoreId()
        {
            return storeId;
        }

        public void setStoreId(long storeId)
        {
            this.storeId = storeId;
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
            StringBuilder sb = new StringBuilder("FileItem {");
            sb.append("filename=[").append(filename).append("] ");
            sb.append("result=[").append(result).append("] ");
            sb.append("storeId=[").append(storeId).append("] ");
            sb.append("mimeType=[").append(mimeType);
            sb.append("]}");

            return sb.toString();
        }
    }
}
