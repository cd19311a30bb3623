/*
 * Wraps one socket channel as a session: read() assembles length-prefixed packets in a receive
 * buffer, passes them to the decoder and hands each decoded packet to the handler, either inline
 * or on a thread pool. Outgoing packets go through the IoProcessor, which calls encode() to fill
 * the send buffer and writeNow() to drain it. Every lifecycle event is forwarded to the IoHandler,
 * and handler failures are routed to exceptionCaught. The decoder and encoder must be set before
 * the first read or write. Idle checks compare the last read and write times against the
 * configured limits.
 */
package com.fenvevan.client.protocol.nio;

import com.fenvevan.client.protocol.nio.exception.ProtocolCodecException;
import com.fenvevan.client.protocol.packet.ClientPacket;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.log4j.Logger;

/**
 * Stores a Mxit session and handles message transmission
 */
public class IoSession {

    /**
     * The receive buffer starts at this capacity; parsePacketLen swaps in a larger one when a
     * packet needs more room, and that larger buffer is kept for later packets.
     */
    private static final int DEFAULT_READ_BUF_SIZE = 1024;

    private static final int MAX_GROW_NUM = 2;

    private static final Logger log = Logger.getLogger(IoSession.class);

    /**
     * Math.pow(4, 2) is 16, so this is 1,000,000 / 16 = 62,500 bytes, a sixteenth of the largest
     * packet that parsePacketLen accepts.
     */
    public static final int DEFAULT_WRITE_BUF_SIZE = 1000 * 1000 / (int) Math.pow(4, MAX_GROW_NUM);

    public enum ConnectDir {
        INCOMING,
        OUTGOING
    }

    /* Session Attributes */
    private Queue<ClientPacket> writeQueue = new LinkedList<ClientPacket>();

    /**
     * Both times start at creation, so idle periods are measured from construction until the first
     * read or write.
     */
    private long lastReadTime = System.currentTimeMillis();

    private long lastWriteTime = System.currentTimeMillis();

    /**
     * ConcurrentHashMap rejects null values, which is why setAttribute turns a null value into a
     * removal.
     */
    private ConcurrentHashMap<String, Object> attributes = new ConcurrentHashMap<String, Object>();

    private SocketAddress remoteAddress;

    private SocketAddress localAddress;

    private int readerIdleTime;

    private int writerIdleTime;

    private SocketChannel sc;

    private IoHandler handler;

    private IoProcessor ioProcessor;

    private ConnectDir dir;

    private ClientDecoder decoder;

    private ClientEncoder encoder;

    private ThreadPoolExecutor pool;

    /**
     * Holds received bytes; its limit is 7 while the length header is being read, and header plus
     * packet length once lengthKnown is true.
     */
    private ByteBuffer rxbuf;

    /**
     * Filled by encode() and drained by writeNow(); the encoder may hand back a bigger replacement
     * buffer.
     */
    private ByteBuffer txbuf;

    private boolean isWritePending;

    /**
     * True from a successful parsePacketLen until the packet it measured has been decoded.
     */
    private boolean lengthKnown;

    private SelectionKey key;

    public IoSession() {
    }

    /**
     * The channel, handler and processor are required. dir and pool may be null, and a null pool
     * makes read() deliver packets on the reading thread.
     */
    public IoSession(SocketChannel sc, IoHandler handler, IoProcessor ioProcessor, ThreadPoolExecutor pool, ConnectDir dir) {
        if( sc == null ) throw new IllegalArgumentException("SocketChannel is null");
        if( handler == null ) throw new IllegalArgumentException("IoHandler is null");
        if( ioProcessor == null ) throw new IllegalArgumentException("IoProcessor is null");

        this.sc = sc;
        this.handler = handler;
        this.ioProcessor = ioProcessor;
        this.dir = dir;
        this.pool = pool;
        this.rxbuf = ByteBuffer.allocate(DEFAULT_READ_BUF_SIZE);
        ((Buffer) rxbuf).limit(7);
        this.txbuf = ByteBuffer.allocate(DEFAULT_WRITE_BUF_SIZE);

        setAddresses(sc.socket().getLocalSocketAddress(), sc.socket().getRemoteSocketAddress());

        // The handler hears about creation here, before the creator has had a chance to call
        // setDecoder or setEncoder.
        sessionCreated();
    }

    public void setThreadPool(ThreadPoolExecutor pool) {
        this.pool = pool;
    }

    public void setAddresses(SocketAddress localAddress, SocketAddress remoteAddress) {
        this.localAddress = localAddress;
        this.remoteAddress = remoteAddress;
    }

    /**
     * Runs when the header window is full. If no end of the length field is found within 7 bytes,
     * the window widens to 15 and reading continues; if it is still missing at 15 bytes the stream
     * is rejected. Otherwise the limit becomes endPos + 1 + packetLen. For example, endPos 5 and
     * length 2000 need 2006 bytes, which exceeds the 1024-byte buffer, so a 2006-byte buffer is
     * allocated and the bytes read so far are copied into it.
     */
    private void parsePacketLen() throws Exception {
        int position = rxbuf.position();
        int endPos = ClientPacket.getLengthEndPosition(rxbuf, 0);
        if( endPos == -1 && position == 7 ) {
            ((Buffer) rxbuf).limit(15);
            ((Buffer) rxbuf).position(position);
        } else if( endPos == -1 ) {
            throw new ProtocolCodecException("Record seperator not found after ln=");
        } else {
            int packetLen = ClientPacket.getPacketLength(rxbuf, 0);
            // Lengths above 1,000,000 are refused before any allocation, so a corrupt header
            // cannot request an unbounded buffer.
            if( packetLen > 1000 * 1000 ) {
                throw new ProtocolCodecException("Max packet size exceeded or data corrupt. (" + packetLen + ")");
            } else {
                if(packetLen + endPos + 1 > rxbuf.capacity()) {
                    ByteBuffer newBuffer = ByteBuffer.allocate(packetLen + endPos + 1);
                    //Carry the bytes read so far over into the larger buffer (getPacketLength moved the position)
                    ((Buffer) rxbuf).position(position);
                    ((Buffer) rxbuf).flip();
                    newBuffer.put(rxbuf);
                    // The new buffer's limit equals its capacity, which is exactly header plus
                    // packet, so no explicit limit is set on this path.
                    rxbuf = newBuffer;
                } else {
                    ((Buffer) rxbuf).limit(packetLen + endPos + 1);
                    ((Buffer) rxbuf).position(position);
                }
                lengthKnown = true;
            }
        }
    }

    /**
     * Reads as much as the current limit allows, then checks whether the window is full. A single
     * call either moves the header stage forward or, once the whole packet is in, decodes it and
     * resets to a 7-byte header window. Callers must keep calling read() when a packet spans
     * several reads.
     */
    public void read() throws IOException {
        int totalBytesRead = 0;
        try {
            int ret;
            //Read all available bytes
            while( (ret = sc.read(rxbuf)) > 0 ) {
                totalBytesRead += ret;
            }
            //Peer disconnected
            if( ret < 0 ) {
                close();
            }
            
            if(totalBytesRead > 0) lastReadTime = System.currentTimeMillis();

            if(rxbuf.remaining() == 0) {
                // Until the length is known, a full buffer holds only the header, so the length is
                // parsed before decoding.
                if(!lengthKnown) {
                    //Only the length header has been read so far, so work out how much data to expect
                    parsePacketLen();
                }
                // This second check matters right after parsePacketLen has widened the window: the
                // packet bytes have not arrived yet, so decoding waits for a later read().
                if(lengthKnown && rxbuf.remaining() == 0) {
                    ((Buffer) rxbuf).flip();

                    ClientPacket packet = decoder.decode(this, rxbuf);

                    ((Buffer) rxbuf).position(0);
                    ((Buffer) rxbuf).limit(7);
                    lengthKnown = false;

                    if( pool != null ) {
                        pool.execute(new MessageReceivedTask(this, packet));
                    } else {
                        messageReceived(packet);
                    }
                    return;
                }
            }

        } catch (Throwable e) {
            exceptionCaught(e);
            close();
        }
    }

    /**
     * txbuf is replaced by whatever the encoder returns, so the buffer reference can change
     * between calls. messageSent fires once the packet is encoded, before writeNow has sent
     * anything.
     */
    public void encode(ClientPacket packet) throws Exception {
        txbuf = encoder.encode(this, txbuf, packet);    //encode will expand the buffer if needed.
        messageSent(packet);
    }

    /**
     * A write failure closes the session instead of propagating to the caller.
     */
    public void write(ClientPacket packet) throws Exception {
        try {
            ioProcessor.write(this, packet);

        } catch( Throwable e ) {
            exceptionCaught(e);
            close();
        }
    }

    /**
     * A limit of 0 disables that check. For example, with readerIdleTime 30000 and the last read
     * at 10,000 ms, READER_IDLE fires from 40,000 ms on, and again on every later call until a
     * read updates lastReadTime.
     */
    public void processIdleness() {
        long now = System.currentTimeMillis();
        // Check Reader idle
        if (readerIdleTime > 0 && (lastReadTime + readerIdleTime) <= now) {
            sessionIdle(IdleStatus.READER_IDLE);
        }
        // Check Writer idle
        if (writerIdleTime > 0 && (lastWriteTime + writerIdleTime) <= now) {
            sessionIdle(IdleStatus.WRITER_IDLE);
        }
    }

    /**
     * Makes one write attempt. A partial write leaves txbuf's position where it stopped and
     * returns false, so a later call can send the rest; a complete write clears the buffer for the
     * next encode.
     */
    boolean writeNow() throws Exception {
        sc.write(txbuf);
        lastWriteTime = System.currentTimeMillis();
        boolean written;
        if (txbuf.hasRemaining()) {
            written = false;
        } else {
            ((Buffer) txbuf).clear();
            written = true;
        }
        return written;
    }

    /**
     * sessionClosed runs in finally so the handler is told even if closing the channel fails. A
     * session built with the no-argument constructor has no channel and gets no callback.
     */
    public void closeNow() {
        if( sc != null ) {
            try {
                sc.close();

            } catch (Throwable e) {
                log.warn("Unexpected Exception: ", e);

            } finally {
                sessionClosed();
            }
        }
    }

    /**
     * Goes through the processor so it can drop the session from its own bookkeeping before
     * closeNow runs.
     */
    public void close() {
        ioProcessor.closeSession(this);
    }

    /**
     * Times are given in seconds and stored in milliseconds, so 30 becomes 30000, and 0 turns the
     * check off. For a blocking channel the reader time is also set as the socket's SO_TIMEOUT; a
     * failure there is reported to the handler rather than thrown.
     */
    public void setIdleTime(IdleStatus status, int idleTime) {
        if (idleTime < 0) {
            throw new IllegalArgumentException("Illegal idle time: " + idleTime);
        }
        
        if (status == IdleStatus.READER_IDLE) {
            readerIdleTime = idleTime * 1000;
            if( isBlocking() ) {
                try {
                    sc.socket().setSoTimeout(readerIdleTime);
                } catch( Throwable e ) {
                    exceptionCaught(e);
                }
            }
        } else if (status == IdleStatus.WRITER_IDLE) {
            writerIdleTime = idleTime * 1000;
        } else {
            throw new IllegalArgumentException("Unknown idle status: " + status);
        }
    }

    /**
     * Integer division turns the stored milliseconds back into seconds.
     */
    public int getIdleTime(IdleStatus status) {
        int idleSeconds;
        if (status == IdleStatus.READER_IDLE) {
            idleSeconds = readerIdleTime / 1000;
        } else if (status == IdleStatus.WRITER_IDLE) {
            idleSeconds = writerIdleTime / 1000;
        } else {
            throw new IllegalArgumentException("Unknown idle status: " + status);
        }
        return idleSeconds;
    }

    public Object getAttribute(String key) {
        return attributes.get(key);
    }

    /**
     * Returns the previous value, or the removed value when value is null.
     */
    public Object setAttribute(String key, Object value) {
        return value == null ? removeAttribute(key) : attributes.put(key, value);
    }

    public Object removeAttribute(String key) {
        return attributes.remove(key);
    }

    /**
     * Prefers the live socket's address and falls back to the one captured at construction; any
     * exception yields "unknown".
     */
    public String getRemoteAddress() {
        try {
            Socket socket = sc.socket();
            if( socket != null && socket.getRemoteSocketAddress() != null ) 
                return socket.getRemoteSocketAddress().toString();
            else if(remoteAddress != null)
                return remoteAddress.toString();
        } catch( Throwable e ) { }
        return "unknown";
    }

    public String getLocalAddress() {
        try {
            Socket socket = sc.socket();
            if( socket != null && socket.getLocalSocketAddress() != null ) 
                return socket.getLocalSocketAddress().toString();
            else if(localAddress != null)
                return localAddress.toString();
        } catch( Throwable e ) { }
        return "unknown";
    }

    public String toString() {
        return "L: " + getLocalAddress() + ", R: " + getRemoteAddress();
    }

    public final boolean isConnected() {
        return sc.isConnected();
    }

    public final boolean isBlocking() {
        return sc.isBlocking();
    }

    /**
     * Each callback wrapper sends a throwing handler into exceptionCaught, so one bad callback
     * does not escape into the I/O loop.
     */
    public void sessionCreated() {
        try {
            handler.sessionCreated(this);

        } catch (Throwable e) {
            exceptionCaught(e);
        }
    }

    public void sessionOpened() {
        try {
            handler.sessionOpened(this);

        } catch (Throwable e) {
            exceptionCaught(e);
        }
    }

    public void sessionClosed() {
        try {
            handler.sessionClosed(this);

        } catch (Throwable e) {
            exceptionCaught(e);
        }
    }

    public void sessionIdle(IdleStatus status) {
        try {
            handler.sessionIdle(this, status);

        } catch (Throwable e) {
            exceptionCaught(e);
        }
    }

    /**
     * Handler failures here are only logged, so exceptionCaught never calls itself recursively.
     */
    public void exceptionCaught(Throwable cause) {
        try {
            handler.exceptionCaught(this, cause);

        } catch (Throwable e) {
            log.warn("Unexpected exception: ", e);
        }
    }

    public void messageReceived(Object message) {
        try {
            handler.messageReceived(this, message);

        } catch (Throwable e) {
            exceptionCaught(e);
        }
    }

    public void messageSent(Object message) {
        try {
            handler.messageSent(this, message);

        } catch (Throwable e) {
            exceptionCaught(e);
        }
    }

    /**
     * Carries a decoded packet to a pool thread and delivers it through the same guarded
     * messageReceived path.
     */
    class MessageReceivedTask implements Runnable {

        private IoSession session;

        private Object message;

        MessageReceivedTask(IoSession session, Object message) {
            this.session = session;
            this.message = message;
        }

        public void run() {
            session.messageReceived(message);
        }
    }

    public final void setSelectionKey(SelectionKey key) {
        this.key = key;
    }

    public final SelectionKey getSelectionKey() {
        return key;
    }

    public final void setHandler(IoHandler handler) {
        this.handler = handler;
    }

    public final IoHandler getHandler() {
        return handler;
    }

    public final SocketChannel getChannel() {
        return sc;
    }

    public final ClientDecoder getDecoder() {
        return decoder;
    }

    public final void setDecoder(ClientDecoder decoder) {
        this.decoder = decoder;
    }

    public final ClientEncoder getEncoder() {
        return encoder;
    }

    public final void setEncoder(ClientEncoder encoder) {
        this.encoder = encoder;
    }

    public final IoProcessor getIoProcessor() {
        return ioProcessor;
    }

    public final ConnectDir getConnectDir() {
        return dir;
    }

    /**
     * The queue and the pending flag are kept for the processor; this class only exposes them.
     */
    public final Queue<ClientPacket> getWriteQueue() {
        return writeQueue;
    }

    public final int getWriteQueueLen() {
        return writeQueue.size();
    }

    public final boolean isWritePending() {
        return isWritePending;
    }

    public final void setWritePending(boolean writePending) {
        isWritePending = writePending;
    }
}
