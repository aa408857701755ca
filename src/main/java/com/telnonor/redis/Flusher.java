package com.telnonor.redis;

/**
 * Time-based flush: flushIfNeed runs the callback when the interval has passed since this flusher
 * was made or last flushed. Not thread-safe; one flusher serves one reader.
 */
public class Flusher {

	/**
	 * The work done on a flush, e.g. syncing a pipeline.
	 */
	public interface FlushCallback {
		void doFlush();
	}

	/** milliseconds between flushes */
	private final long interval;

	private long lastFlushTime;

	public Flusher(long interval) {
		this.interval = interval;
		this.lastFlushTime = System.currentTimeMillis();
	}

	/**
	 * Runs the callback if the interval has passed since the last flush, and starts the next
	 * interval when it returns.
	 */
	public void flushIfNeed(FlushCallback callback) {
		if (System.currentTimeMillis() - lastFlushTime >= interval) {
			callback.doFlush();
			lastFlushTime = System.currentTimeMillis();
		}
	}
}
