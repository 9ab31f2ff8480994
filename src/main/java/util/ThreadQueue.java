package util;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import app.error.MessageException;
import app.listener.ItemHandler;
import logging.Logger2;

/**
 * Hands items of work to a pool of threads, each of which passes its item to the handler. The
 * pool threads are named "ThreadQueue-&lt;queue&gt;-&lt;thread&gt;", so a handler can tell them
 * from the thread that made an item (QueueItem.getThreadName()). Idle pool threads end after a
 * minute, and they never keep the process alive.
 */
public final class ThreadQueue {
	
	private static final AtomicInteger queueCount = new AtomicInteger();
	
	private final ItemHandler handler;
	private final ThreadPoolExecutor pool;
	
	/** Items added and not yet handled; guarded by this. */
	private int pending = 0;
	
	/**
	 * @param threads number of pool threads
	 * @throws MessageException when fewer than one thread is asked for
	 */
	public ThreadQueue(ItemHandler handler, int threads) throws MessageException {
		if (threads < 1)
			throw new MessageException("A thread queue needs at least one thread, " + threads + " given.");
		this.handler = handler;
		final int queueNumber = queueCount.incrementAndGet();
		final AtomicInteger threadCount = new AtomicInteger();
		// Core and maximum sizes match and the queue has no bound, so execute queues extra items
		// instead of making more threads.
		pool = new ThreadPoolExecutor(threads, threads, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), runnable -> {
			Thread thread = new Thread(runnable, "ThreadQueue-" + queueNumber + "-" + threadCount.incrementAndGet());
			// Daemon threads do not stop the JVM from exiting while items are queued.
			thread.setDaemon(true);
			return thread;
		});
		// Without this, the 60-second keep-alive would not apply to core threads and idle threads
		// would stay.
		pool.allowCoreThreadTimeOut(true);
	}
	
	/**
	 * Queues the item; a pool thread passes it to the handler.
	 */
	public void add(final QueueItem item) {
		synchronized (this) {
			// The count rises before execute, so waitForCompletion called right after add already
			// waits for this item.
			pending++;
		}
		pool.execute(() -> {
			try {
				handler.handleItem(item);
			} catch (Throwable t) {
				Logger2.log(40000, this, "Unable to handle a queued item. " + t.getMessage(), t);
			} finally {
				synchronized (ThreadQueue.this) {
					pending--;
					// This wakes waitForCompletion to check the count again.
					ThreadQueue.this.notifyAll();
				}
			}
		});
	}
	
	/**
	 * Waits until every item added so far has been handled, or the time is up.
	 * 
	 * @param timeout ms to wait at most
	 */
	public synchronized void waitForCompletion(long timeout) {
		long deadline = System.currentTimeMillis() + timeout;
		while (pending > 0) {
			long left = deadline - System.currentTimeMillis();
			if (left <= 0) {
				Logger2.log(30000, this, pending + " queued item(s) still unhandled after " + timeout + " ms.");
				return;
			}
			try {
				// wait releases the lock so pool threads can lower pending. The loop also covers
				// wakeups that come before the count reaches 0.
				wait(left);
			} catch (InterruptedException e) {
				// The interrupt status is set again so the caller can still see it.
				Thread.currentThread().interrupt();
				return;
			}
		}
	}
}
