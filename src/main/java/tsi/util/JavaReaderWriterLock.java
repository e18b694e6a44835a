package tsi.util;

import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * A JDK concurrency library implementation of a lock that allows any number
 * of concurrent readers but forces writers to acquire exclusive access.
 *
 * Readers cannot continue once a writer is waiting to acquire the writer lock.
 */
public final class JavaReaderWriterLock extends ReaderWriterLock {
	/**
	 * Locks are reentrant, so a thread may nest enter calls but must make a matching exit for
	 * each.
	 */
	private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
	
	@Override public final void enter_read() {
		lock.readLock().lock();
	}

	@Override public final void exit_read() {
		lock.readLock().unlock();
	}
	
	@Override public final void enter_write() {
		lock.writeLock().lock();
	}
	
	@Override public final void exit_write() {
		lock.writeLock().unlock();
	}
}
