/*
 * Opens outgoing non-blocking TCP connections and, once each is connected, hands it for reading to
 * an AsyncIoProcessor chosen round-robin. A dedicated "Connector" thread owns a selector that
 * watches only pending connects. Other threads reach that selector by queueing SynchronousRequests
 * and waking it, and the loop drains that queue before it handles keys. Each pending key carries
 * its ConnectFuture, whose expiry time is checked on every pass, so a connect that neither
 * completes nor fails is failed with a timeout. close stops the loop, then shuts down leftover
 * pending sessions, the processors and the selector.
 */
package com.fenvevan.client.protocol.nio;

import com.fenvevan.client.protocol.nio.syncreq.RegisterChannelFuture;
import com.fenvevan.client.protocol.nio.syncreq.SynchronousRequest;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.log4j.Logger;

//--------------------------------------------------------------------------------------------------
public class AsyncIoConnector implements Runnable {
	/**
	 * Caps each select wait, so queued requests and expired connects are looked at within about 5
	 * seconds even without a wakeup; close also waits this long for the thread.
	 */
	private static final int TIMEOUT_CHECK_INTERVAL = 5 * 1000;
	private static final Logger log = Logger.getLogger(AsyncIoConnector.class);

	private Object gate = new Object();
	private volatile boolean stopped = false;
	private ConcurrentLinkedQueue<SynchronousRequest> requests = new ConcurrentLinkedQueue<SynchronousRequest>();
	private Selector selector;
	private AsyncIoProcessor[] processors;
	/**
	 * Milliseconds added to the current time when a connect starts; it stays 0 until
	 * setConnectTimeout is called.
	 */
	private long connectTimeout;
	private int selectorIdx;
	private Thread thread;

	//----------------------------------------------------------------------------------------------
	public AsyncIoConnector(int selectorCount) throws IOException {
		// The thread starts as soon as the selector and processors exist, so the connector is live
		// on return; selectorCount must be at least 1 because getNextSelector takes a modulo by
		// it.
		selector = Selector.open();

		processors = new AsyncIoProcessor[selectorCount];
		for (int j = 0; j < processors.length; j++) {
			processors[j] = new AsyncIoProcessor("ConnectorAsyncIoProcessor-" + j);
		}

		thread = new Thread(this);
		thread.setName("Connector");
		thread.start();
	}

	//----------------------------------------------------------------------------------------------
	public ConnectFuture connect(SocketAddress remoteAddress, IoHandler handler) throws Exception {
		return connect(null, remoteAddress, handler);
	}

	//----------------------------------------------------------------------------------------------
	public ConnectFuture connect(SocketAddress localAddress, SocketAddress remoteAddress, IoHandler handler)
			throws Exception {
		// Argument problems are thrown to the caller; anything that fails after the checks is
		// reported through the returned future instead.
		if (remoteAddress == null) {
			throw new NullPointerException("remoteAddress");
		}

		if (!(remoteAddress instanceof InetSocketAddress)) {
			throw new IllegalArgumentException("Unexpected address type: " + remoteAddress.getClass());
		}

		if (handler == null) {
			throw new NullPointerException("handler");
		}

		if (localAddress != null && !(localAddress instanceof InetSocketAddress)) {
			throw new IllegalArgumentException("Unexpected local address type: " + localAddress.getClass());
		}

		IoSession session = null;
		ConnectFuture future = new ConnectFuture();
		// Expiry is fixed here, at call time, as now plus connectTimeout; with the default of 0,
		// the first timeout pass after registration fails a connect that is still in progress.
		future.setTimeout(connectTimeout);

		try {
			SocketChannel sc = SocketChannel.open();
			sc.configureBlocking(false);

			// The session is assigned its read processor now, before the connect is even tried.
			session = new IoSession(sc, handler, getNextSelector(), null, IoSession.ConnectDir.OUTGOING);
			session.setAddresses(localAddress, remoteAddress);
			session.sessionCreated();

			// --- bind on the specified local interface ---
			if (localAddress != null) {
				sc.socket().bind(localAddress);
			}

			// Set before connecting because connectCompleted and processKey read the session back
			// from the future.
			future.setSession(session);

			// --- connect to the remote server ---
			if (sc.connect(remoteAddress)) {
				connectCompleted(future);
			} else {
				register(sc, SelectionKey.OP_CONNECT, future);
			}
		} catch (Throwable e) {
			// session is still null when opening or configuring the channel failed, so only a
			// created session is told of the error and closed.
			if (session != null) {
				session.exceptionCaught(e);
				session.close();
			}

			future.fail(e);
		}

		return future;
	}

	//----------------------------------------------------------------------------------------------
	void connectCompleted(ConnectFuture future) throws Exception {
		// Called on the caller's thread for an immediate connect, or on the connector thread from
		// processKey.
		IoSession session = future.getSession();

		AsyncIoProcessor ioProcessor = (AsyncIoProcessor) session.getIoProcessor();
		// Queues a read registration on the session's processor, with the session as attachment;
		// that processor applies it on its own thread.
		ioProcessor.register(session.getChannel(), SelectionKey.OP_READ, session);

		future.success();
	}

	//----------------------------------------------------------------------------------------------
	private AsyncIoProcessor getNextSelector() {
		// Round-robin: with three processors, successive calls use 0, 1, 2, 0, 1.
		return processors[selectorIdx++ % processors.length];
	}

	//----------------------------------------------------------------------------------------------
	public void register(SocketChannel sc, int ops, ConnectFuture future) throws IOException {
		// Only the connector thread touches the selector, so the request waits in the queue;
		// wakeup makes a blocked select return so the request is applied on the next pass.
		requests.add(new RegisterChannelFuture(future, ops, sc));
		selector.wakeup();
	}

	//----------------------------------------------------------------------------------------------
	private void processKey(SelectionKey key) {
		// isValid skips keys already cancelled, for example by processTimeouts earlier in the same
		// pass.
		if (key.isValid() && key.isConnectable()) {
			SocketChannel sc = (SocketChannel) key.channel();
			ConnectFuture future = (ConnectFuture) key.attachment();

			try {
				// finishConnect returns false while the connect is still pending, which leaves the
				// key registered; on true the key is cancelled so this selector stops watching
				// before reading is handed over.
				if (sc.finishConnect()) {
					key.cancel();
					connectCompleted(future);
				}
			} catch (Throwable e) {
				// Any failure, including one thrown by connectCompleted, fails the future and
				// closes the channel; the session itself is not closed here.
				future.fail(e);
				key.cancel();
				try {
					sc.close();
				} catch (IOException e2) {
					log.warn("Unexpected exception: ", e2);
				}
			}
		}
	}

	//----------------------------------------------------------------------------------------------
	void processTimeouts(Set<SelectionKey> keys) {
		long now = System.currentTimeMillis();

		// Runs over every registered key, not only the selected ones, on each pass.
		for (SelectionKey key : keys) {
			if (key.isValid()) {
				ConnectFuture future = (ConnectFuture) key.attachment();
				if (now >= future.getExpiryTime()) {
					future.fail(new ConnectException("Timeout"));
					try {
						key.channel().close();
					} catch (Exception e) {
						log.warn("Unexpected exception: ", e);
					} finally {
						// Cancelled in finally so the key is dropped even when closing the channel
						// throws.
						key.cancel();
					}
				}
			}
		}
	}

	//----------------------------------------------------------------------------------------------
	public void run() {
		while (true) {
			try {
				int numKeys = selector.select(TIMEOUT_CHECK_INTERVAL);

				// Requests are drained before the stopped check, so any queued just before close
				// are still applied.
				processSyncRequests();

				if (stopped) {
					break;
				}

				// Checked on every pass, including passes woken early by a wakeup.
				processTimeouts(selector.keys());

				if (numKeys == 0) {
					continue;
				}

				// The selector never removes keys from the selected set itself, so the clear below
				// keeps them from being handled again on the next pass.
				Set<SelectionKey> keys = selector.selectedKeys();
				for (SelectionKey key : keys) {
					processKey(key);
				}

				keys.clear();
			} catch (Exception e) {
				log.warn("Unexpected exception: ", e);
				try {
					// Pause so that a repeating failure does not spin the loop.
					Thread.sleep(1000);
				} catch (InterruptedException e1) {}
			}
		}
	}

	//----------------------------------------------------------------------------------------------
	private void processSyncRequests() throws Exception {
		while (true) {
			SynchronousRequest op = requests.poll();
			if (op == null) {
				return;
			}
			op.process(selector);
		}
	}

	//----------------------------------------------------------------------------------------------
	public void setConnectTimeout(int connectTimeoutInSeconds) {
		// Affects only connects started afterwards, since expiry is fixed inside connect; for
		// example, 30 gives 30,000 ms.
		this.connectTimeout = connectTimeoutInSeconds * 1000;
	}

	//----------------------------------------------------------------------------------------------
	public void close() {
		this.stopped = true;

		selector.wakeup();

		try {
			if (thread != null) {
				// Waits at most 5 s; the cleanup below runs even if the thread has not ended.
				thread.join(TIMEOUT_CHECK_INTERVAL);
			}

			// Keys still registered here are connects that never finished; each attachment is a
			// ConnectFuture, and its session is closed at once.
			for (SelectionKey key : this.selector.keys()) {
				ConnectFuture future = (ConnectFuture) key.attachment();
				future.getSession().closeNow();
			}

			for (AsyncIoProcessor ioSelector : processors) {
				ioSelector.close();
			}

			selector.close();
		} catch (Exception e) {
			log.warn("Unexpected Exception: ", e);
		}
	}

}
