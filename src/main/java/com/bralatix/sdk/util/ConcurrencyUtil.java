package com.bralatix.sdk.util;

import java.util.Collection;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Utility class for simplifying/standardizing some often-needed
 * concurrency functions using Java's native concurrency framework
 * (such as, but not limited to, {@link CountDownLatch}s
 */
public final class ConcurrencyUtil {
	//===[ Constructor(s) ]=================================
	
	private ConcurrencyUtil() { }
	
	//===[ Public methods ]=================================

	/**
	 * Counts down a {@link CountDownLatch} until its count is zero.
	 * This is essentially a convenience method as it simply counts the
	 * latch down (using {@link CountDownLatch#countDown()}) until
	 * the latch's unretrieved count value is zero.  This method makes
	 * no guarantees about whether or not other threads are waiting
	 * upon the latch due to calling {@link CountDownLatch#await()}
	 * or any of its related wait methods.  Does nothing if the
	 * provided latch is {@code null}
	 * 
	 * @param latch
	 */
	public static final void countDownToZero(CountDownLatch latch) {
		if (latch == null) return;
		// The count is read once. Count-downs by other threads in the meantime can only make the
		// extra calls no-ops, since a latch already at zero ignores countDown.
		countDown(latch, latch.getCount());
	}
	
	/**
	 * Counts down a {@link CountDownLatch} a number of times represented
	 * by {@code count}.
	 * This is essentially a convenience method as it simply counts the
	 * latch down (using {@link CountDownLatch#countDown()}) a number
	 * of times. This method makes
	 * no guarantees about whether or not other threads are waiting
	 * upon the latch due to calling {@link CountDownLatch#await()}
	 * or any of its related wait methods.  Does nothing if the
	 * provided latch is {@code null}
	 * 
	 * @param latch the latch to be counted down
	 * @param count the number of times to count down the latch.
	 */
	public static final void countDown(CountDownLatch latch, long count) {
		if (latch == null) return;
		// A zero or negative count does nothing. Counting past zero has no further effect on the
		// latch.
		while (count > 0) {
			latch.countDown();
			count--;
		}
	}
	
	/**
	 * Waits for a {@link Collection} of {@link CountDownLatch}es to
	 * reach zero before returning.  Each latch is waited upon in
	 * turn until all provided latched returned zero.  Does nothing
	 * if the specified collection itself is {@code null}.
	 * 
	 * @param latches  The collection of {@link CountDownLatch}es which
	 *                 should all be waited upon.
	 * @throws InterruptedException
	 */
	public static final void awaitAll(Collection<CountDownLatch> latches)
												throws InterruptedException {
		if (latches == null) return;
		// Latches are awaited in collection order. A null element would throw
		// NullPointerException.
		for (CountDownLatch latch : latches)
			latch.await();
	}

	/**
	 * Waits for a {@link Collection} of {@link CountDownLatch}es to
	 * reach zero before returning.  Each latch is waited upon in
	 * turn, following the semantics described at
	 * {@link CountDownLatch#await(long, TimeUnit)}, until all provided
	 * latched returned zero or the allowable {@code timeout}
	 * was exhausted.  Does nothing if the specified collection itself
	 * is {@code null}.
	 * 
	 * @param latches  The collection of {@link CountDownLatch}es which
	 *                 should all be waited upon.
	 * @throws InterruptedException
	 */
	public static final void awaitAll(Collection<CountDownLatch> latches,
									  int timeout,
									  TimeUnit timeoutTimeUnit)
								throws InterruptedException {
		if (latches == null) return;
		// The timeout applies to each latch separately, so three latches with a 2-second timeout
		// can wait up to about 6 seconds in all. A latch that times out is not reported, and the
		// loop moves on.
		for (CountDownLatch latch : latches)
			latch.await(timeout, timeoutTimeUnit);
	}
}
