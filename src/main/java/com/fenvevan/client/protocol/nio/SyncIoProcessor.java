/*
 * Serves one session on a dedicated thread that calls read() in a loop until closeSession sets the
 * stopped flag. Writes run either on the optional executor or on the caller's thread. Both paths
 * encode and send while holding the session's monitor, so two packets never use the send buffer at
 * the same time.
 */
package com.fenvevan.client.protocol.nio;

import com.fenvevan.client.protocol.packet.ClientPacket;

import java.util.concurrent.ThreadPoolExecutor;

import org.apache.log4j.Logger;

/**
 * Reads and writes a single IoSession on its own thread.
 */
public class SyncIoProcessor extends IoProcessor implements Runnable {

    private static final Logger log = Logger.getLogger(SyncIoProcessor.class);

    /**
     * Volatile because closeSession runs on other threads while the read loop polls this flag.
     */
    private volatile boolean stopped;

    private IoAcceptor acceptor;

    private ThreadPoolExecutor executor;

    protected IoSession session;

    private Thread thread;

    public void start(String threadName, IoSession session, IoAcceptor acceptor, ThreadPoolExecutor executor) {
        this.session = session;
        this.acceptor = acceptor;
        this.executor = executor;
        thread = new Thread(this);
        thread.setName(threadName);
        thread.start();
    }

    public void run() {
        session.sessionOpened();
        while(true) {
            try {
                while( true ) {
                    session.read();
                    if( stopped ) return;
                }

            } catch( Exception e ) {
                if( stopped ) return;
                log.warn("Unexpected exception: ", e);
                try {
                    Thread.sleep(1000);
                } catch( InterruptedException ie ) { }
            }
        }
    }

    /**
     * Setting stopped before closing the channel lets the read loop return, rather than retry,
     * once read() comes back.
     */
    public void closeSession(IoSession session) {
        stopped = true;
        acceptor.removeSession(session);
        session.closeNow();
    }

    /**
     * With an executor, the call returns before the packet is sent, and failures reach the handler
     * through exceptionCaught instead of the caller.
     */
    void write(IoSession session, ClientPacket packet) throws Exception {
        if(executor != null) {
            executor.execute(new WriteClientPacketTask(packet));
        } else {
            encodeAndWrite(packet);
        }
    }

    void encodeAndWrite(ClientPacket packet) throws Exception {
        synchronized(session) {
            session.encode(packet);
            session.writeNow();
        }
    }

    class WriteClientPacketTask implements Runnable {

        private ClientPacket packet;

        public WriteClientPacketTask(ClientPacket packet) {
            this.packet = packet;
        }

        public void run() {
            try {
                encodeAndWrite(packet);
            } catch( Throwable e ) {
                session.exceptionCaught(e);
            }
        }
    }
}
