package com.fenvevan.client.protocol.common;

import com.fenvevan.client.protocol.nio.ClientEncoder;
import com.fenvevan.client.protocol.nio.IoSession;
import com.fenvevan.client.protocol.nio.exception.ProtocolCodecException;
import com.fenvevan.client.protocol.packet.ClientPacket;
import com.fenvevan.client.protocol.util.MXitCharSet;

import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;

import org.apache.log4j.Logger;

/**
 * Client specific packet encoding implementation
 * 
 */
public class ClientPacketEncoder implements ClientEncoder
{
    /** The buffer growth factor */
    public static final int GROWTH_FACTOR = 4;

    /** The version session attribute to store version */
    public static final String VERSION_ATTR = "version";

    /** The resulting packet length header size */
    private static final int HEADER_SIZE = 16;

    private static final Logger log = Logger.getLogger(ClientPacketEncoder.class);

    @Override
    public ByteBuffer encode(IoSession session, ByteBuffer buf, ClientPacket packet) throws Exception
    {
        // The header is placed at absolute offsets, so the buffer is expected to start at position
        // 0.
        int packetSizePos = 0;
        while (true)
        {
            try
            {
                // Store last packet protocol version for decoder
                session.setAttribute(VERSION_ATTR, new Integer(packet.getVersion()));

                if (log.isDebugEnabled()) log.debug("encode: " + packet);

                // Set the packet charset
                packet.setSessionCharSet(session);

                // Set the standard packet header size
                buf.position(buf.position() + HEADER_SIZE);

                // Put packet in the buffer
                packet.getSocketPacket(buf, MXitCharSet.isUtf8Expected(session));

                buf.flip();

                // Get the basic packet byte array, in latin1, and add
                // the length parameter
                byte[] header = MXitCharSet.getLatin1Bytes("ln=" + (buf.limit() - HEADER_SIZE) + '\0');

                // Reset the position and mark it
                buf.position(HEADER_SIZE - header.length);
                buf.mark();

                // Write the header to the buffer
                buf.put(header);

                // Reset to the marked position
                buf.reset();

                // Set the packet size
                packet.setSize(buf.remaining());

                // Package is now in the buffer.
                return buf;
            } catch (BufferOverflowException e)
            {
                // Get a bigger buffer
                int size = buf.capacity() * GROWTH_FACTOR;
                if (size > 1000000)
                {
                    log.error("encode: Max packet size exceeded: size=[1000000] for packet=[" + packet + "]");

                    throw new ProtocolCodecException("Max packet size exceeded");
                }
                ByteBuffer biggerBuf = ByteBuffer.allocate(size);

                // If there was anything in the first buffer,
                if (packetSizePos != 0)
                {
                    // Copy whatever was in the old buffer to this
                    buf.position(0);
                    buf.limit(packetSizePos);
                    biggerBuf.put(buf);
                }

                // Set the reference to the larger buffer
                buf = biggerBuf;

                // Loop again and try write out the packet again
            } catch (Throwable e)
            {
                // Catch any unknown exceptions
                log.error(e, e);
                throw new ProtocolCodecException(e);
            }
        }
    }
}
