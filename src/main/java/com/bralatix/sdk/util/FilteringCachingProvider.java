package com.bralatix.sdk.util;

import java.util.function.Function;
import java.util.function.Predicate;

/**
 * A relatively simple implementation of a one-shot caching function.  The value is
 * computed on the first call and cached; a value that is null or that the filter
 * accepts is not kept, and null is returned from then on.
 */
public abstract class FilteringCachingProvider<D, T> implements Function<D, T>
{
	/**
	 * A candidate the filter accepts is discarded, so the filter marks values to reject, not
	 * values to keep.
	 */
	private final Predicate<T> filter;
	private boolean filled = false;
	private T cached = null;

	public FilteringCachingProvider(Predicate<T> filter)
	{
		this.filter = filter;
	}

	@Override
	public final T apply(D data)
	{
		fillIn(data);
		return cached;
	}

	private final void fillIn(D data)
	{
		// The flag is set even when nothing is cached, so a null or rejected value is never
		// computed again. There is no synchronization.
		if (filled)
			return;

		T candidate = getInitialValue(data);
		if (candidate != null && !filter.test(candidate))
			cached = candidate;
		filled = true;
	}

	protected abstract T getInitialValue(D data);
}
