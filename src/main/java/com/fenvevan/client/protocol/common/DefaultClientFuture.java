package com.fenvevan.client.protocol.common;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

/**
 * A default implementation of {@link ClientFuture}
 * 
 */
public class DefaultClientFuture implements ClientFuture
{
	/** A logger for this class */
	static final Logger							log = Logger.getLogger(DefaultClientFuture.class);

	/** A list containing all the listeners */
	private List<ClientFutureListener>			listeners;

	/** A latch released when the Future completes */
	private final Semaphore						completionLatch = new Semaphore(0);

	/** A flag set when the value has been set */
	private final AtomicBoolean					ready = new AtomicBoolean(false);

	/** The result */
	private Object								result = null;

	/** The reason which caused the failure */
	private Throwable							reason = null;

	/** The start time */
	private long								startTime = 0;


	/**
	 * This enum represents the possible values for this class, in case
	 * of success or failure.
	 */
	public enum CoreFutureResult
	{
		SUCCESSFUL, 
		FAILED 
	}

	/**
	 * Creates a new instance of DefaultClientFuture.
	 */
	public DefaultClientFuture()
	{
		// Initialize the start time
		startTime = System.currentTimeMillis();
	}

	/**
	 * {@inheritDoc}
	 */
	public final void join()
	{
		// Interrupts are swallowed and the wait resumes, so this returns only after a permit is
		// acquired; the thread's interrupt status is not restored.
		// A listener joining on the completing thread (which holds this lock) must not wait.
		if (ready.get() && Thread.holdsLock(this))
			return;
		while (true)
		{
			try
			{
				completionLatch.acquire();
				completionLatch.release();
				return;
			}
			catch (InterruptedException e)
			{
				// Ignore and wait again
			}
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	public final boolean join(long timeoutInMillis)
	{
        // This local value shadows the field holding the creation time.
        long startTime = System.currentTimeMillis();
        // A listener joining on the completing thread (which holds this lock) must not wait.
        if (this.ready.get() && Thread.holdsLock(this)) return true;
        boolean ready = completionLatch.tryAcquire();

        long waitTime = timeoutInMillis;

        // A timeout of zero or less only checks the latch once, without waiting.
        while (!ready && waitTime > 0L) {
            try {
            	ready = completionLatch.tryAcquire(waitTime, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                // Ignore and wait for the remaining time
            }
            
            // The remaining time is recomputed after every wake-up. With a 1000 ms timeout
            // interrupted at 300 ms, about 700 ms more is waited, so the total never exceeds the
            // timeout.
            waitTime = timeoutInMillis - (System.currentTimeMillis() - startTime);
        }
        if (ready) completionLatch.release();
        return ready;
	}

	/**
	 * {@inheritDoc}
	 */
	public synchronized boolean isReady()
	{
		return ready.get();
	}

	/**
	 * Sets the result of the asynchronous operation and notifies the
	 * listeners. The value can only be set once.
	 *
	 * @param newValue The result of the asynchronous operation
	 * @return <tt>true</tt> if the value was set by this call
	 */
	public final synchronized boolean setValue(Object newValue)
	{
		boolean result = true;
		
		// The state can be set only once. It will fail on any
		// subsequent call.
    	if (ready.compareAndSet(false, true))
    	{
    		this.result = newValue;

			// Listeners run before the latch is released, so a joined thread wakes only after
			// every listener has been notified.
			notifyListeners();
    		
    		completionLatch.release();
    	}
    	else
    	{
    		log.warn("Future value not set, since it was set previously: " + newValue);
    		
    		// we didn't succeeded to modify the latch state : it was already set !
    		result = false;
    	}
    	
    	return result;
    }

	/**
	 * Sets the operation as failed : this will release any thread
	 * waiting on the join() method.
	 */
	public synchronized DefaultClientFuture fail()
	{
		setValue(CoreFutureResult.FAILED);
		return this;
    }
	
	/**
	 * Sets the operation as failed, providing a reason : this will 
	 * release any thread waiting on the join() method.
	 */
	public synchronized DefaultClientFuture fail(Throwable failure)
	{
		this.reason = failure;
		
		setValue(CoreFutureResult.FAILED);
		return this;
    }
	
	/**
	 * @return The reason of the failure (if any)
	 */
	synchronized Throwable getFailureReason()
	{
		return reason;
	}
	
	/**
	 * Sets the operation as successful : this will release any thread
	 * waiting on the join() method.
	 */
	public synchronized DefaultClientFuture success()
	{
		setValue(CoreFutureResult.SUCCESSFUL);
		return this;
    }
	
	/**
	 * Gets the result value; the future must be ready.
	 */
	protected final synchronized Object getValue()
	{
		if (isReady())
		{
			return result;
		}
		else
		{
			throw new IllegalStateException("DefaultCoreFuture is not ready yet.");
		}
    }

	/**
	 * Gets the listener list, creating it if needed.
	 */
	public final synchronized List<ClientFutureListener> getListeners()
	{
		if (listeners == null)
		{
			// A copy-on-write list lets notification iterate over a snapshot while listeners are
			// added or removed.
			listeners = new CopyOnWriteArrayList<ClientFutureListener>();
		}
		
		return listeners;
	}

	/**
	 * {@inheritDoc}
	 */
	public final synchronized void addListener(ClientFutureListener listener)
	{
		if (listener == null)
		{
			throw new NullPointerException("listener");
		}

		// A listener added after completion is called at once on the calling thread, so it is
		// never missed.
		getListeners().add(listener);

		if (isReady())
		{
			operationComplete(listener);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public final synchronized void removeListener(ClientFutureListener listener)
	{
		if (listener == null)
		{
			throw new NullPointerException("listener");
		}

		if (listeners != null)
		{
			listeners.remove(listener);
		}
	}

	private final synchronized void notifyListeners()
	{
		if (listeners != null)
		{
			for (ClientFutureListener listener: listeners)
			{
				operationComplete(listener);
			}
		}
	}
	
	private final void operationComplete(ClientFutureListener listener)
	{
		// An exception from operationComplete goes to the same listener's exceptionCaught. A
		// failure there is only logged, so one listener cannot stop the others.
		try
		{
			listener.operationComplete(this);
		}
		catch (Throwable e)
		{
			try
			{
				listener.exceptionCaught(this, e);
			}
			catch (Throwable er)
			{
				// Nothing left to notify, just log it
				log.error(er, er);
			}
		}	
	}

	/**
	 * @return The time this future was created, in milliseconds
	 */
	public long getStartTime()
	{
		return startTime;
	}

    /**
	 * @return <tt>true</tt> if the operation succeeded
	 */
    public synchronized boolean isSucceeded()
    {
    	// This throws IllegalStateException until the future is ready; isFailed behaves the same
    	// way.
    	return getValue() == DefaultClientFuture.CoreFutureResult.SUCCESSFUL; 
    }
    
    /**
	 * @return <tt>true</tt> if the operation failed
	 */
    public synchronized boolean isFailed()
    {
    	return getValue() == DefaultClientFuture.CoreFutureResult.FAILED; 
    }

}
