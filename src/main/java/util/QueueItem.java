package util;

/**
 * An item of work for a ThreadQueue; it remembers the thread that created it.
 */
public abstract class QueueItem {
	/**
	 * This is set when the item is built, so it names the creating thread even if another thread
	 * adds it.
	 */
	private final String threadName = Thread.currentThread().getName();
	
	public String getThreadName() {
		return threadName;
	}
}
