/*
 * Listens on a server socket and hands each accepted connection to an I/O processor. In BLOCKING
 * mode each connection gets its own SyncIoProcessor thread, and its session is kept in sessions,
 * which a housekeeping timer scans for idleness every 5 seconds. In NON_BLOCKING mode the channel
 * is registered for reads with one of a fixed set of AsyncIoProcessors, chosen round-robin, which
 * do their own idle checks. bind sets the handler and mode and starts the "Acceptor" thread, so it
 * must come before close.
 */
package com.fenvevan.client.protocol.nio;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.log4j.Logger;

//--------------------------------------------------------------------------------------------------
public class IoAcceptor implements Runnable {
	private static final Logger log = Logger.getLogger(IoAcceptor.class);

	public enum Mode {
		BLOCKING,
		NON_BLOCKING
	};

	private volatile boolean stopped = false;
	private ServerSocketChannel ssc;
	private Mode mode;
	private Timer hkTimer;
	private IoHandler handler;
	private int bProcessorCount = 0;
	/**
	 * Filled only in BLOCKING mode; non-blocking sessions are held by their processors' selectors.
	 */
	protected ConcurrentLinkedQueue<IoSession> sessions = new ConcurrentLinkedQueue<IoSession>();
	private final long hkInterval = 5 * 1000;
	private AsyncIoProcessor[] asyncIoProcessors;
	private int selectorIdx;
	private ThreadPoolExecutor pool;

	//----------------------------------------------------------------------------------------------
	public IoAcceptor(int selectorCount, ThreadPoolExecutor pool) throws IOException {
		this.pool = pool;

		// The processors, and their threads, are created in both modes, though only NON_BLOCKING
		// uses them.
		asyncIoProcessors = new AsyncIoProcessor[selectorCount];
		for (int j = 0; j < asyncIoProcessors.length; j++) {
			asyncIoProcessors[j] = new AsyncIoProcessor("AcceptorAsyncIoProcessor-" + j);
		}
	}

	//----------------------------------------------------------------------------------------------
	public void bind(SocketAddress address, IoHandler handler, int backlog, Mode mode) throws IOException {
		this.handler = handler;
		this.mode = mode;

		if (mode == Mode.BLOCKING) {
			hkTimer = new Timer("acceptor.hktimer");
			// The first scan runs at once, then every hkInterval ms.
			hkTimer.schedule(new HkTask(), 0, hkInterval);
		}

		ssc = ServerSocketChannel.open();
		ssc.socket().setReuseAddress(true);
		// 20 * 0x400 = 20,480 bytes, set before bind so it applies to the listening socket and the
		// sockets it accepts.
		ssc.socket().setReceiveBufferSize(20 * 0x400);
		ssc.socket().bind(address, backlog);

		Thread thread = new Thread(this);
		thread.setName("Acceptor");
		thread.start();
	}

	//----------------------------------------------------------------------------------------------
	public void run() {
		while (true) {
			try {
				// The server channel is left blocking, so this waits for a connection.
				SocketChannel sc = ssc.accept();

				// A connection accepted after close began is closed rather than served.
				if (stopped) {
					sc.close();
					break;
				}

				sc.configureBlocking(mode == Mode.BLOCKING);

				if (mode == Mode.BLOCKING) {
					SyncIoProcessor syncProcessor = new SyncIoProcessor();
					IoSession session = new IoSession(sc, handler, syncProcessor, pool, IoSession.ConnectDir.INCOMING);
					sessions.add(session);

					String threadName = "AcceptorSyncIoProcessor-" + bProcessorCount++;
					syncProcessor.start(threadName, session, this, pool);
				} else {
					AsyncIoProcessor asyncProcessor = getNextProcessor();
					IoSession session = new IoSession(sc, handler, asyncProcessor, pool, IoSession.ConnectDir.INCOMING);
					asyncProcessor.register(sc, SelectionKey.OP_READ, session);
				}
			} catch (ClosedChannelException e) {
				// Closing ssc during accept throws an AsynchronousCloseException, which is a
				// ClosedChannelException, so the loop ends here; other errors are logged and
				// accepting continues.
				log.debug("Acceptor closed: " + ssc.socket().toString());
				break;
			} catch (Throwable t) {
				log.error("IoAcceptor.run: ", t);
			}
		}
	}

	//----------------------------------------------------------------------------------------------
	private AsyncIoProcessor getNextProcessor() {
		// Masking the sign bit keeps the index non-negative after the counter wraps:
		// Integer.MAX_VALUE + 1 becomes Integer.MIN_VALUE, which masks to 0.
		return asyncIoProcessors[(selectorIdx++ & Integer.MAX_VALUE) % asyncIoProcessors.length];
	}

	//----------------------------------------------------------------------------------------------
	public boolean removeSession(IoSession session) {
		// Returns false if the session is not in the list.
		return sessions.remove(session);
	}

	//----------------------------------------------------------------------------------------------
	public Mode getMode() {
		return mode;
	}

	//----------------------------------------------------------------------------------------------
	public void close() {
		// Set before sessions and processors close so run drops late connections; ssc.close then
		// wakes accept so run exits.
		stopped = true;

		if (hkTimer != null) {
			hkTimer.cancel();
		}

		// Blocking sessions are closed one by one; in non-blocking mode each processor's close
		// shuts the sessions registered with it.
		if (mode == Mode.BLOCKING) {
			for (IoSession session : sessions) {
				session.close();
			}
		} else {
			for (AsyncIoProcessor ioProcessor : asyncIoProcessors) {
				ioProcessor.close();
			}
		}

		try {
			// Closed last; this also ends the accept wait in run.
			ssc.close();
		} catch (Exception e) {
			log.warn("Unexpected Exception: ", e);
		}
	}

	class HkTask extends TimerTask {
		public void run() {
			// Iterating the concurrent queue tolerates sessions being added or removed meanwhile.
			for (IoSession session : sessions) {
				session.processIdleness();
			}
		}
	}

	//----------------------------------------------------------------------------------------------
	public void setThreadPool(ThreadPoolExecutor pool) {
		// Later sessions get the new pool from this field; existing ones are updated directly in
		// blocking mode, and through each processor's request queue otherwise.
		this.pool = pool;

		if (mode == Mode.BLOCKING) {
			for (IoSession session : sessions) {
				session.setThreadPool(pool);
			}
		} else {
			for (AsyncIoProcessor ioProcessor : asyncIoProcessors) {
				ioProcessor.setThreadPool(pool);
			}
		}
	}

}
