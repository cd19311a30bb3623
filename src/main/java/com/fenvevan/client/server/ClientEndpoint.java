/*
 * Runs a TCP acceptor that hands connection events to registered listeners. start() builds the
 * worker pool (when it owns one) and binds an IoAcceptor with this object as its IoHandler. The
 * acceptor then calls back sessionCreated, sessionOpened, messageReceived, messageSent,
 * sessionIdle, exceptionCaught and sessionClosed. Each callback updates shared atomic counters or
 * session attributes and fans out through the notify methods to every listener. Subclasses only
 * supply the encoder/decoder pair and the endpoint type. stop() closes the acceptor before
 * shutting the pool down.
 */
package com.fenvevan.client.server;

import com.fenvevan.client.protocol.MXitProtocolConstants;
import com.fenvevan.client.protocol.nio.ClientDecoder;
import com.fenvevan.client.protocol.nio.ClientEncoder;
import com.fenvevan.client.protocol.nio.IdleStatus;
import com.fenvevan.client.protocol.nio.IoAcceptor;
import com.fenvevan.client.protocol.nio.IoHandler;
import com.fenvevan.client.protocol.nio.IoSession;
import com.fenvevan.client.protocol.packet.ClientPacket;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Collection;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;

public abstract class ClientEndpoint implements IoHandler {
    static final Logger log = Logger.getLogger(ClientEndpoint.class);

    public static final String KEY_ENDPOINT = "key.endpoint";
    public static final String KEY_PROTOCOL_VERSION = "client.version";

    /**
     * Passed to IoAcceptor.bind in start(), so changing it afterwards has no effect until the next
     * start.
     */
    private int backlog = 100;
    /**
     * Size of the pool built by createThreadPool; for example, 4 processors give 5 threads.
     */
    private int numThreads = Runtime.getRuntime().availableProcessors() + 1;
    private int sendBufferSize = 8192;
    private int recvBufferSize = 2048;
    /**
     * Seconds without reads or writes before sessionIdle fires; sessionCreated applies these to
     * every new session.
     */
    private int timeoutSecsReceive = 60;
    private int timeoutSecsSend = 60;
    private boolean caputure = false;
    private boolean keepAlive = false;

    /**
     * These running totals are shared by all sessions, so they are atomic; they are reset to 0 if
     * they overflow.
     */
    private final AtomicLong bytesReceived = new AtomicLong();
    private final AtomicLong bytesSent = new AtomicLong();
    private final AtomicLong packetsReceived = new AtomicLong();
    private final AtomicLong packetsSent = new AtomicLong();

    /**
     * A concurrent queue, so listeners can be added or removed while a notify loop is iterating
     * without a ConcurrentModificationException.
     */
    private final ConcurrentLinkedQueue<ClientEndpointListener> listeners = new ConcurrentLinkedQueue<ClientEndpointListener>();

    /**
     * Set by each subclass constructor and attached to every session in sessionCreated, so they
     * must be non-null before start().
     */
    protected ClientDecoder DECODER;
    protected ClientEncoder ENCODER;

    private InetSocketAddress socketAddress;
    private IoAcceptor ioAcceptor;

    ThreadPoolExecutor threadPool;
    private ThreadPoolExecutor pool;
    private boolean ownThreadPool;

    ExecutorService acceptorThreads;

    private ClientEndpoint() {
        ownThreadPool = true;
    }

    /**
     * A supplied pool with zero core threads is discarded, leaving pool null; the pool getters
     * then report 0 and the acceptor gets no pool.
     */
    protected ClientEndpoint(ThreadPoolExecutor threadPool) {
        this.pool = threadPool;

        if (threadPool != null && threadPool.getCorePoolSize() == 0) {
            this.pool = null;
        }
    }


    public abstract MXitProtocolConstants.ClientEndpointType getEndpointType();

    public static ClientEndpoint createSocketEndpoint(ThreadPoolExecutor threadPool) {
        return new ClientSocketEndpoint(threadPool);
    }

    public static ClientEndpoint createHttpEndpoint(ThreadPoolExecutor threadPool) {
        return new ClientHttpEndpoint(threadPool);
    }

    /**
     * Forwards the pool to the live acceptor, so this needs ioAcceptor, which is set only between
     * start() and stop().
     */
    public void setPool(ThreadPoolExecutor pool) {
        log.info("ClientEndpoint: " + socketAddress + " setThreadPool: " + (pool == null ? "removing pool..." : pool.getCorePoolSize() + " core threads"));
        this.pool = pool;

        ioAcceptor.setThreadPool(this.pool);
    }

    private void createThreadPool() {
        // Fixed-size pool whose threads are named endpoint-io-thread-0, -1, and so on.
        pool = (ThreadPoolExecutor) Executors.newFixedThreadPool(numThreads, new ThreadFactory() {
            int ioThreadCnt = 0;

            public Thread newThread(Runnable r) {
                return new Thread(r, "endpoint-io-thread-" + (ioThreadCnt++));
            }
        });
        // A task the pool rejects runs on the submitting thread instead of throwing
        // RejectedExecutionException.
        pool.setRejectedExecutionHandler(new ThreadPoolExecutor.CallerRunsPolicy());
        // Starts all threads now rather than on first use.
        pool.prestartAllCoreThreads();
    }

    /**
     * Only a pool this endpoint built is shut down; a caller-supplied pool is left running.
     */
    private void stopThreadPool() {
        if (pool != null && ownThreadPool) {
            pool.shutdown();
            try {
                // Waits up to 10 seconds for queued work, then shutdownNow interrupts whatever is
                // still running; an interrupt during the wait is ignored.
                pool.awaitTermination(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
            }
            pool.shutdownNow();
            pool = null;

        }
    }

    /**
     * On any failure, whether a bad address or a bind error, stop() tears down whatever was
     * already created, and the cause is rethrown wrapped in an Exception.
     */
    public void start(String bindAddr, int port) throws Exception {
        try {
            try {
                socketAddress = new InetSocketAddress(bindAddr, port);
            } catch (Throwable ex) {
                log.error(ex, ex);
                // This is caught by the outer handler below, so callers see it wrapped rather than
                // as IllegalArgumentException.
                throw new IllegalArgumentException("bind address or port number is invalid.");
            }

            // Start the acceptor threads

            if (ownThreadPool) {
                // The pool must exist before the acceptor, because the acceptor is given it at
                // construction.
                createThreadPool();
            }

            ioAcceptor = new IoAcceptor(Runtime.getRuntime().availableProcessors() + 1, pool);
            ioAcceptor.bind(socketAddress, this, backlog, IoAcceptor.Mode.NON_BLOCKING);


            log.info("start: accepting connections on " + socketAddress);
        } catch (Throwable ex) {
            log.error(ex, ex);
            stop();
            throw new Exception(ex);
        }
    }

    /**
     * Closing the acceptor first stops new work from reaching the pool before the pool is shut
     * down. Errors are logged, not thrown, so stop() is also usable as cleanup inside start().
     */
    public void stop() {
        try {
            if (ioAcceptor != null) {
                ioAcceptor.close();
                ioAcceptor = null;
            }

            if (log.isDebugEnabled()) {
                log.debug("Shutting down threadpool...");
            }

            stopThreadPool();

            if (log.isDebugEnabled()) {
                log.debug("Shutdown complete.");
            }

        } catch (Throwable ex) {
            log.error(ex, ex);
        }
    }

    /**
     * Reads pool directly, unlike the getters below, which return 0 when no pool is set.
     */
    public String printThreadPool() {
        return "ThreadPool {core=" + pool.getCorePoolSize() + ", max=" + pool.getMaximumPoolSize() + ", act=" + pool.getActiveCount() + "}";
    }

    /**
     * Listeners are called in queue order. A listener that throws gets the error through its own
     * exceptionCaught, and an error from that is only logged. The loop then goes on, so one
     * failing listener never keeps the rest from being called.
     */
    public void notifyPacketReceived(IoSession ioSession, ClientPacket message) {
        if (listeners.size() == 0) {
            log.warn("notifyPacketReceived: no listeners registered!");
        } else {
            for (ClientEndpointListener listener : listeners) {
                try {
                    listener.packetReceived(this, ioSession, (ClientPacket) message);
                } catch (Throwable ex) {
                    try {
                        listener.exceptionCaught(this, ioSession, ex);
                    } catch (Throwable ex2) {
                        log.error(ex2, ex2);
                    }
                }
            }
        }
    }

    public void notifyPacketSent(IoSession ioSession, ClientPacket packet) {
        for (ClientEndpointListener listener : listeners) {
            try {
                listener.packetSent(this, ioSession, packet);
            } catch (Throwable ex) {
                try {
                    listener.exceptionCaught(this, ioSession, ex);
                } catch (Throwable ex2) {
                    log.error(ex2, ex2);
                }
            }
        }
    }

    public void notifyPacketSendFailed(IoSession ioSession, ClientPacket packet) {
        for (ClientEndpointListener listener : listeners) {
            try {
                listener.packetSendFailed(this, ioSession, packet);
            } catch (Throwable ex) {
                try {
                    listener.exceptionCaught(this, ioSession, ex);
                } catch (Throwable ex2) {
                    log.error(ex2, ex2);
                }
            }
        }
    }

    public void notifySessionOpened(IoSession ioSession) {
        for (ClientEndpointListener listener : listeners) {
            try {
                listener.sessionOpened(this, ioSession);
            } catch (Throwable ex) {
                try {
                    listener.exceptionCaught(this, ioSession, ex);
                } catch (Throwable ex2) {
                    log.error(ex2, ex2);
                }
            }
        }
    }

    public void notifySessionClosed(IoSession ioSession) {
        for (ClientEndpointListener listener : listeners) {
            try {
                listener.sessionClosed(this, ioSession);
            } catch (Throwable ex) {
                try {
                    listener.exceptionCaught(this, ioSession, ex);
                } catch (Throwable ex2) {
                    log.error(ex2, ex2);
                }
            }
        }
    }

    /**
     * Errors here go straight to the log rather than back into exceptionCaught, which would
     * recurse.
     */
    public void notifyExceptionCaught(IoSession ioSession, Throwable throwable) {
        for (ClientEndpointListener listener : listeners) {
            try {
                listener.exceptionCaught(this, ioSession, throwable);
            } catch (Throwable ex2) {
                log.error(ex2, ex2);
            }
        }
    }

    public void notifySessionIdle(IoSession ioSession, IdleStatus idleStatus) {
        for (ClientEndpointListener listener : listeners) {
            try {
                listener.sessionIdle(this, ioSession, idleStatus);
            } catch (Throwable ex) {
                try {
                    listener.exceptionCaught(this, ioSession, ex);
                } catch (Throwable ex2) {
                    log.error(ex2, ex2);
                }
            }
        }
    }

    public void addListener(ClientEndpointListener listener) {
        listeners.add(listener);
    }

    public void removeListener(ClientEndpointListener listener) {
        listeners.remove(listener);
    }

    /**
     * Returns the live queue, so changes made through it affect dispatch directly.
     */
    public Collection<ClientEndpointListener> getListeners() {
        return listeners;
    }

    public int getBacklog() {
        return backlog;
    }

    public void setBacklog(int backlog) {
        this.backlog = backlog;
    }

    public int getIoQueueSize() {
        return pool == null ? 0 : pool.getQueue().size();
    }

    public int getCoreThreads() {
        return pool == null ? 0 : pool.getCorePoolSize();
    }

    /**
     * Has no effect when pool is null, for example before start() or after the endpoint discards a
     * zero-core pool.
     */
    public void setCoreThreads(int coreThreads) {
        if (pool != null) {
            pool.setCorePoolSize(coreThreads);
        }
    }

    public int getMaxThreads() {
        return pool == null ? 0 : pool.getMaximumPoolSize();
    }

    public void setMaxThreads(int maxThreads) {
        if (pool != null) {
            pool.setMaximumPoolSize(maxThreads);
        }
    }

    public int getActiveThreads() {
        return pool == null ? 0 : pool.getActiveCount();
    }

    public InetSocketAddress getSocketAddress() {
        return socketAddress;
    }

    public IoHandler getIoHandler() {
        return this;
    }

    public int getSendBufferSize() {
        return sendBufferSize;
    }

    public void setSendBufferSize(int sendBufferSize) {
        this.sendBufferSize = sendBufferSize;
    }

    public int getRecvBufferSize() {
        return recvBufferSize;
    }

    public void setRecvBufferSize(int recvBufferSize) {
        this.recvBufferSize = recvBufferSize;
    }

    public int getTimeoutSecsReceive() {
        return timeoutSecsReceive;
    }

    public void setTimeoutSecsReceive(int timeoutReceive) {
        this.timeoutSecsReceive = timeoutReceive;
    }

    public int getTimeoutSecsSend() {
        return timeoutSecsSend;
    }

    public void setTimeoutSecsSend(int timeoutSend) {
        this.timeoutSecsSend = timeoutSend;
    }

    public long getBytesReceived() {
        return bytesReceived.get();
    }

    public long getBytesSent() {
        return bytesSent.get();
    }

    public long getPacketsReceived() {
        return packetsReceived.get();
    }

    public long getPacketsSent() {
        return packetsSent.get();
    }

    public boolean isCaputure() {
        return caputure;
    }

    public void setCaputure(boolean caputure) {
        this.caputure = caputure;
    }

    public boolean isKeepAlive() {
        return keepAlive;
    }

    public void setKeepAlive(boolean keepAlive) {
        this.keepAlive = keepAlive;
    }

    /**
     * Only an Integer is ever stored under this key, which is what the cast in getProtocolVersion
     * relies on.
     */
    public static void setProtocolVersion(IoSession session, int version) {
        session.setAttribute(ClientEndpoint.KEY_PROTOCOL_VERSION, new Integer(version));
    }

    public static int getProtocolVersion(IoSession session) {
        Object value = session.getAttribute(ClientEndpoint.KEY_PROTOCOL_VERSION);

        if (value != null) {
            return ((Integer) value).intValue();
        }

        // default when the session has no protocol version set
        return 74;
    }


    /**
     * Called by the acceptor before sessionOpened. It tunes the socket from this endpoint's buffer
     * settings and attaches the subclass codec. It sets the reader and writer idle times that
     * later drive sessionIdle.
     */
    public void sessionCreated(IoSession ioSession) throws Exception {
        if (log.isDebugEnabled())
            log.debug("sessionCreated: [" + ioSession.getRemoteAddress() + "]");

        Socket socket = ioSession.getChannel().socket();
        socket.setKeepAlive(true);
        socket.setReuseAddress(true);
        socket.setTcpNoDelay(true);
        socket.setSendBufferSize(getSendBufferSize());
        socket.setReceiveBufferSize(getRecvBufferSize());

        ioSession.setEncoder(ENCODER);
        ioSession.setDecoder(DECODER);

        ioSession.setIdleTime(IdleStatus.READER_IDLE, getTimeoutSecsReceive());
        ioSession.setIdleTime(IdleStatus.WRITER_IDLE, getTimeoutSecsSend());
    }

    public void sessionOpened(IoSession ioSession) throws Exception {
        // Lets code that holds only the session find its endpoint; sessionClosed removes it again.
        ioSession.setAttribute(KEY_ENDPOINT, this);

        notifySessionOpened(ioSession);
    }

    public void sessionClosed(IoSession ioSession) throws Exception {
        ioSession.removeAttribute(KEY_ENDPOINT);

        notifySessionClosed(ioSession);
    }

    public void sessionIdle(IoSession ioSession, IdleStatus idleStatus) throws Exception {
        notifySessionIdle(ioSession, idleStatus);
    }

    public void exceptionCaught(IoSession ioSession, Throwable throwable) throws Exception {
        // Every throwable is still passed to the listeners below, whether or not it is logged
        // here.
        if (!IOException.class.isInstance(throwable)) {
            // IO exceptions are not logged here, only passed to the listeners
            log.error(throwable, throwable);
        }

        notifyExceptionCaught(ioSession, throwable);
    }

    public void messageReceived(IoSession ioSession, Object message) throws Exception {
        // Objects that are not ClientPackets are only logged: they are neither counted nor passed
        // to listeners.
        if (!(message instanceof ClientPacket)) {
            log.warn("messageReceived: message is not a ClientPacket it is: " + message + " for session=" + ioSession);
        } else {
            ClientPacket packet = (ClientPacket) message;

            // addAndGet wraps to a negative value past Long.MAX_VALUE; for example, MAX_VALUE-10
            // plus 100 goes negative and the counter restarts at 0.
            if (bytesReceived.addAndGet(packet.getSize()) < 0) {
                bytesReceived.set(0);
            }
            if (packetsReceived.incrementAndGet() < 0) {
                packetsReceived.set(0);
            }

            if (log.isDebugEnabled()) {
                log.debug("messageReceived: " + packet);
            }

            notifyPacketReceived(ioSession, packet);
        }
    }

    public void messageSent(IoSession ioSession, Object message) throws Exception {
        if (!(message instanceof ClientPacket)) {
            log.warn("messageSent: message is not a ClientPacket it is: " + message + " for session=" + ioSession);
        } else {
            ClientPacket packet = (ClientPacket) message;

            if (bytesSent.addAndGet(packet.getSize()) < 0) {
                bytesSent.set(0);
            }
            if (packetsSent.incrementAndGet() < 0) {
                packetsSent.set(0);
            }

            // Counters are updated before listeners run, so a listener reading getPacketsSent
            // already sees this packet.
            notifyPacketSent(ioSession, (ClientPacket) message);

            if (log.isDebugEnabled()) {
                log.debug("messageSent: " + packet);
            }
        }
    }
}
