package com.bralatix.sdk.iter;

import com.bralatix.sdk.util.ThreadLocalData;

/**
 * A TractionIterator wrapper that checks for a request timeout or thread interrupt whenever
 * the next element is fetched.
 */
public abstract class RequestTimeoutIterator<T, I extends TractionIterator<T>> extends GenericTractionIterator<T>
{
	/**
	 * Presumably throws when the current request has timed out or the thread is interrupted, which
	 * aborts the iteration in the caller.
	 */
	private static final void checkForTimeoutOrInterrupt()
	{
		ThreadLocalData.checkForRequestTimeoutOrInterrupt();
	}


	protected final I wrap;

	public RequestTimeoutIterator(I wrap) { this.wrap = wrap; }
	@Override public final boolean hasNext() { return wrap.hasNext(); }
	@Override public final void reset() { wrap.reset(); }

	@Override
	public final T next()
	{
		// The check runs before each fetch, so a long loop over a slow source stops at the next
		// element once the limit passes. hasNext() is not checked.
		checkForTimeoutOrInterrupt();
		return wrap.next();
	}
}
