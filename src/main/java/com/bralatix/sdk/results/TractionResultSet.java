package com.bralatix.sdk.results;

import java.util.Iterator;
import java.util.function.Supplier;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import javax.annotation.Nonnull;

/**
 * Basic set of objects, typically returned from a query of some sort.
 *
 * <p>A {@code TractionResultSet} can be iterated via {@link #iterator()}, or streamed via
 * {@link #get()}.</p>
 *
 */
public interface TractionResultSet<T>
	extends Iterable<T>, Supplier<Stream<T>>
{

	@Override
	@Nonnull
	Iterator<T> iterator();

	@Override
	@Nonnull
	default Stream<T> get()
	{
		// The stream is sequential and built from spliterator(), which by default wraps
		// iterator().
		return StreamSupport.stream(spliterator(), false);
	}

	int size();

	default boolean isEmpty()
	{
		// Implementations with a cheaper emptiness check can override this instead of computing
		// the size.
		if (size() == 0)
		{
			return true;
		}

		return false;
	}

}
