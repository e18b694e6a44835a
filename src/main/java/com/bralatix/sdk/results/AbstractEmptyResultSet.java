/*
 * Base for result sets that hold a request but never contain elements. Iteration, forEach,
 * spliterator, streaming, size and isEmpty are all fixed to the empty case and declared final, so
 * subclasses only add request accessors.
 */
package com.bralatix.sdk.results;

import com.bralatix.sdk.search.Document;

import java.util.Collections;
import java.util.Iterator;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.function.Consumer;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

/**
 * Abstract, empty {@code TractionResultSet} implementation.
 *
 * @param <R>
 *        the request type
 * @param <T>
 *        the {@code Document} object type
 *
 */
public abstract class AbstractEmptyResultSet<R, T extends Document>
	extends AbstractResultSet<R, T>
{

	protected AbstractEmptyResultSet(final R request)
	{
		// The request is stored in AbstractResultSet's protected field for subclass accessors.
		super(request);
	}

	@Override
	public final @Nonnull Iterator<T> iterator()
	{
		return Collections.emptyIterator();
	}

	@Override
	public final void forEach(final Consumer<? super T> action)
	{
		// Nothing to do
	}

	@Override
	public final Spliterator<T> spliterator()
	{
		return Spliterators.emptySpliterator();
	}

	@Override
	public final @Nonnull Stream<T> get()
	{
		// Returns an empty stream directly instead of using the inherited default, which streams
		// the spliterator.
		return Stream.empty();
	}

	@Override
	public final int size()
	{
		return 0;
	}

	@Override
	public final boolean isEmpty()
	{
		// Answers true directly rather than comparing size() with zero as the interface default
		// does.
		return true;
	}

}
