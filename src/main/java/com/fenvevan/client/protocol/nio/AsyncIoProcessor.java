/*
 * Runs one selector thread that performs reads and writes for the sessions registered with it. Any
 * thread may ask for a change, such as registering a channel, adding interest ops, setting the
 * pool or closing a session, by queueing a SynchronousRequest and waking the selector; the loop
 * applies these before it touches keys. A caller encodes and writes a packet directly when it can.
 * Once the socket backs up, the session is marked write-pending, later packets wait in its write
 * queue, and OP_WRITE makes this thread drain that queue. Every 5 seconds each session is asked to
 * check its idleness.
 */
package com.fenvevan.client.protocol.nio;

import com.fenvevan.client.protocol.nio.syncreq.AddInterestOps;
import com.fenvevan.client.protocol.nio.syncreq.CancelSelectionKey;
import com.fenvevan.client.protocol.nio.syncreq.CloseSession;
import com.fenvevan.client.protocol.nio.syncreq.RegisterChannel;
import com.fenvevan.client.protocol.nio.syncreq.SetThreadPool;
import com.fenvevan.client.protocol.nio.syncreq.SynchronousRequest;
import com.fenvevan.client.protocol.packet.ClientPacket;

import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.log4j.Logger;

//--------------------------------------------------------------------------------------------------
public class AsyncIoProcessor extends IoProcessor implements Runnable {
	/**
	 * Longest select wait, and the minimum gap between idle passes, in milliseconds.
	 */
	private static final int IDLE_CHECK_INTERVAL = 5 * 1000;
	/**
	 * When true, write logs each new high-water mark of a write queue; the mark in maxWriteQLen is
	 * shared by all sessions of this processor.
	 */
	private static final boolean LOG_WRITEQ_LEN = true;

	private static final Logger log = Logger.getLogger(AsyncIoProcessor.class);

	private volatile boolean stopped;
	private Object gate = new Object();
	private Selector selector;
	private ConcurrentLinkedQueue<SynchronousRequest> requests = new ConcurrentLinkedQueue<SynchronousRequest>();
	private long lastIdleCheck = System.currentTimeMillis();
	private String threadName;
	private int maxWriteQLen = 0;
	private Thread thread;

	//----------------------------------------------------------------------------------------------
	public AsyncIoProcessor(String threadName) throws IOException {
		this.threadName = threadName;
		this.selector = Selector.open();
		
		thread = new Thread(this);
		// The thread starts in the constructor; its name is set from inside run.
		thread.start();
	}

	//----------------------------------------------------------------------------------------------
	public void run() {
		thread.setName(threadName);

		while (true) {
			try {
				int numKeys = selector.select(IDLE_CHECK_INTERVAL);

				// Drained before the stopped check, so requests queued before close still take
				// effect.
				processSyncRequests();

				if (stopped) {
					break;
				}

				if (numKeys > 0) {
					process(selector.selectedKeys());
				}

				// Called on every pass but acts at most once per interval.
				processIdleSessions(selector.keys());
			} catch (Exception e) {
				log.warn("Unexpected exception: ", e);
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e1) {}
			}
		}
	}

	//----------------------------------------------------------------------------------------------
	private void processIdleSessions(Set<SelectionKey> keys) {
		long now = System.currentTimeMillis();

		// For example, with lastIdleCheck at 10,000 and an interval of 5,000, a pass at 14,999
		// does nothing, while one at 15,000 runs and resets the mark.
		if (lastIdleCheck + IDLE_CHECK_INTERVAL <= now) {
			lastIdleCheck = now;

			for (SelectionKey key : keys) {
				// Every key on this selector is expected to carry an IoSession attachment.
				IoSession session = (IoSession) key.attachment();
				session.processIdleness();
			}

		}
	}

	//----------------------------------------------------------------------------------------------
	private void process(Set<SelectionKey> keys) throws Exception {
		for (SelectionKey key : keys) {
			if (key.isValid()) {
				IoSession session = (IoSession) key.attachment();

				if (key.isReadable()) {
					session.read();
				}

				// Re-checked because the read may have closed the session and cancelled the key.
				if (key.isValid() && key.isWritable()) {
					write(session, key);
				}
			}
		}
		// Selected keys stay in the set until removed, so it is cleared after the pass.
		keys.clear();
	}

	//----------------------------------------------------------------------------------------------
	private void write(IoSession session, SelectionKey key) throws Exception {
		// Runs on this thread when OP_WRITE fires, so interest ops are changed on the key directly
		// rather than through a queued request.
		Queue<ClientPacket> writeQueue = session.getWriteQueue();

		if (LOG_WRITEQ_LEN) {
			if (writeQueue.size() > maxWriteQLen) {
				log.warn("IoSelector: max write Q len=" + writeQueue.size());
				maxWriteQLen = writeQueue.size();
			}
		}

		while (true) {
			// Locks the session for each packet, the same lock the caller-side write takes, so a
			// caller cannot slip past the queue while it is drained or the pending flag is
			// cleared.
			synchronized (session) {
				// The loop goes on only while writeNow returns true; a false return leaves
				// OP_WRITE set, so draining resumes on the next write event.
				if (session.writeNow()) {
					ClientPacket packet = writeQueue.poll();
					if (packet != null) {
						session.encode(packet);
					} else {
						// The queue is empty: stop asking for write events and let callers write
						// directly again.
						key.interestOps(key.interestOps() & ~SelectionKey.OP_WRITE);
						session.setWritePending(false);
						break;
					}
				} else {
					break;
				}
			}
		}
	}

	//----------------------------------------------------------------------------------------------
	void write(IoSession session, ClientPacket packet) throws Exception {
		// Caller-thread path for sending one packet.
		Queue<ClientPacket> writeQueue = session.getWriteQueue();

		synchronized (session) {
			// While a write is pending, the packet is queued behind earlier ones so their order is
			// kept.
			if (session.isWritePending()) {
				writeQueue.add(packet);
			} else {
				session.encode(packet);

				if (!session.writeNow()) {
					// --- since blocked, Q the writing ---
					session.setWritePending(true);

					SelectionKey key = session.getSelectionKey();
					// Goes through the request queue because this may run off the selector thread.
					addInterestOps(key, SelectionKey.OP_WRITE);
				}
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
	public void register(SocketChannel sc, int ops, IoSession session) throws IOException {
		// Like the other requests below, this is applied later on the selector thread; wakeup
		// keeps it from waiting out the select timeout.
		requests.add(new RegisterChannel(session, ops, sc));
		selector.wakeup();
	}

	//----------------------------------------------------------------------------------------------
	public void setThreadPool(ThreadPoolExecutor pool) {
		requests.add(new SetThreadPool(pool));
		selector.wakeup();
	}

	//----------------------------------------------------------------------------------------------
	@Override
	public void closeSession(IoSession session) {
		requests.add(new CloseSession(session));
		selector.wakeup();
	}

	//----------------------------------------------------------------------------------------------
	public void cancelSelectionKey(SelectionKey key) {
		requests.add(new CancelSelectionKey(key));
		selector.wakeup();
	}

	//----------------------------------------------------------------------------------------------
	public void addInterestOps(SelectionKey key, int ops) {
		requests.add(new AddInterestOps(key, ops));
		selector.wakeup();
	}

	//----------------------------------------------------------------------------------------------
	public void close() {
		this.stopped = true;

		selector.wakeup();

		try {
			if (thread != null) {
				// Waits at most 5 s, then closes every session still registered, and the selector.
				thread.join(IDLE_CHECK_INTERVAL);
			}

			for (SelectionKey key : this.selector.keys()) {
				IoSession session = (IoSession) key.attachment();
				session.closeNow();
			}

			selector.close();
		} catch (Exception e) {
			log.warn("Unexpected Exception: ", e);
		}
	}

}
