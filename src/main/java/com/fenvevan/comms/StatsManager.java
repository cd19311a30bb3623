/*
 * Keeps connection counters in static fields shared by every caller, all guarded by one
 * ReentrantLock. They cover reconnects, keep-alives, dropped and total received packets, sent
 * packets, bytes, and text and media messages in each direction. Every increment, getter and reset
 * takes the lock, so readers see whole values, including 64-bit longs. reconnectCount and
 * keepAliveCount are short-term counters that their own reset methods clear. The matching totals
 * and every other field are cleared only by resetStats.
 */
package com.fenvevan.comms;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Statistical monitoring related to keeping the connection alive
 */
public class StatsManager {

	/**
	 * reconnectCount can be reset while totalReconnectCount keeps going. Example: three
	 * incrementReconnectCount calls, then resetReconnectCount, leave 0 and 3. int counters wrap to
	 * negative after Integer.MAX_VALUE increments.
	 */
	private static int reconnectCount = 0;
	private static int totalReconnectCount = 0;
	private static int keepAliveCount = 0;
	private static int totalKeepAliveCount = 0;
	private static int droppedRxPackets = 0;
	private static long totalRxPackets = 0;
	private static long totalTxPackets = 0;
	private static long totalRxBytes = 0;
	private static long totalTxBytes = 0;
	private static long totalTxMessages = 0;
	private static long totalRxMessages = 0;
    private static long totalTxMediaMessages = 0;
    private static long totalRxMediaMessages = 0;

	/**
	 * Protected and static, so subclasses and package code can hold it across several calls;
	 * because it is reentrant, a holder can still call these methods without deadlock.
	 */
	protected static ReentrantLock lock = new ReentrantLock();

	/**
	 * CONNECTION
	 */

	public static void incrementReconnectCount() {

		lock.lock();
		try {
			reconnectCount++;
		} finally {
			lock.unlock();
		}

		// The total is raised in a second lock acquisition after the first is released, so a
		// reader in between can see reconnectCount raised but the total not yet.
		incrementTotalReconnectCount();
	}

	public static int getReconnectCount() {

		lock.lock();
		try {
			return reconnectCount;
		} finally {
			lock.unlock();
		}
	}

	public static void incrementTotalReconnectCount() {

		lock.lock();
		try {
			totalReconnectCount++;
		} finally {
			lock.unlock();
		}
	}

	public static void incrementDroppedRxPackets() {

		lock.lock();
		try {
			droppedRxPackets++;
		} finally {
			lock.unlock();
		}
	}

	public static void incrementTotalRxPackets() {

		lock.lock();
		try {
			totalRxPackets++;
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Unlike incrementReconnectCount, this leaves totalKeepAliveCount alone; callers must also
	 * call incrementTotalKeepAliveCount if the total should grow.
	 */
	public static void incrementKeepAliveCount() {

		lock.lock();
		try {
			keepAliveCount++;
		} finally {
			lock.unlock();
		}
	}

	public static void incrementTotalTxPackets() {

		lock.lock();
		try {
			totalTxPackets++;
		} finally {
			lock.unlock();
		}
	}

	public static void incrementTotalKeepAliveCount() {

		lock.lock();
		try {
			totalKeepAliveCount++;
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Adds num with no range check, so a negative argument lowers the total; the sum wraps past
	 * Long.MAX_VALUE.
	 */
	public static void incrementRxBytes(long num) {

		lock.lock();
		try {
			totalRxBytes += num;
		} finally {
			lock.unlock();
		}
	}

	public static void incrementTxBytes(long num) {

		lock.lock();
		try {
			totalTxBytes += num;
		} finally {
			lock.unlock();
		}
	}

	public static void incrementTxMessages() {

		lock.lock();
		try {
			totalTxMessages++;
		} finally {
			lock.unlock();
		}
	}

	public static void incrementRxMessages() {

		lock.lock();
		try {
			totalRxMessages++;
		} finally {
			lock.unlock();
		}
	}

    public static void incrementRxMediaMessages() {

        lock.lock();
        try {
            totalRxMediaMessages++;
        } finally {
            lock.unlock();
        }
    }

    public static void incrementTxMediaMessages() {

        lock.lock();
        try {
            totalTxMediaMessages++;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Long fields are read under the lock because Java does not promise an atomic read of a
     * non-volatile long; without it a reader could see half of a concurrent write.
     */
    public static long getTxMediaMessages() {

        lock.lock();
        try {
            return totalTxMediaMessages;
        } finally {
            lock.unlock();
        }
    }

    public static long getRxMediaMessages() {

        lock.lock();
        try {
            return totalRxMediaMessages;
        } finally {
            lock.unlock();
        }
    }

	public static long getRxMessages() {

		lock.lock();
		try {
			return totalRxMessages;
		} finally {
			lock.unlock();
		}
	}

	public static long getTxMessages() {

		lock.lock();
		try {
			return totalTxMessages;
		} finally {
			lock.unlock();
		}
	}

	public static int getKeepAliveCount() {

		lock.lock();
		try {
			return keepAliveCount;
		} finally {
			lock.unlock();
		}
	}

	public static int getTotalReconnectCount() {

		lock.lock();
		try {
			return totalReconnectCount;
		} finally {
			lock.unlock();
		}
	}

	public static int getTotalKeepAliveCount() {

		lock.lock();
		try {
			return totalKeepAliveCount;
		} finally {
			lock.unlock();
		}
	}

	public static int getDroppedRxPackets() {

		lock.lock();
		try {
			return droppedRxPackets;
		} finally {
			lock.unlock();
		}
	}

	public static long getTotalRxPackets() {

		lock.lock();
		try {
			return totalRxPackets;
		} finally {
			lock.unlock();
		}
	}

	public static long getTotalTxPackets() {

		lock.lock();
		try {
			return totalTxPackets;
		} finally {
			lock.unlock();
		}
	}

	public static long getTotalRxBytes() {

		lock.lock();
		try {
			return totalRxBytes;
		} finally {
			lock.unlock();
		}
	}

	public static long getTotalTxBytes() {

		lock.lock();
		try {
			return totalTxBytes;
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Clears only the short-term counter; totalReconnectCount keeps its value.
	 */
	public static void resetReconnectCount() {

		lock.lock();
		try {
			reconnectCount = 0;
		} finally {
			lock.unlock();
		}
	}

	public static void resetKeepAliveCount() {

		lock.lock();
		try {
			keepAliveCount = 0;
		} finally {
			lock.unlock();
		}
	}

	/**
	 * All thirteen fields are cleared in one lock hold, so no reader sees some counters reset and
	 * others not.
	 */
	public static void resetStats() {

		lock.lock();
		try {
			reconnectCount = 0;
			totalReconnectCount = 0;
			keepAliveCount = 0;
			totalKeepAliveCount = 0;
			droppedRxPackets = 0;
			totalRxPackets = 0;
			totalTxPackets = 0;
			totalRxBytes = 0;
			totalTxBytes = 0;
            totalTxMessages = 0;
            totalRxMessages = 0;
            totalTxMediaMessages = 0;
            totalRxMediaMessages = 0;
		} finally {
			lock.unlock();
		}
	}

	public static void saveStatsToPreferences() {
	}
}
