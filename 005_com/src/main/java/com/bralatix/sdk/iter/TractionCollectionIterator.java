package com.bralatix.sdk.iter;

import com.google.common.collect.Iterables;
import com.bralatix.sdk.util.log.Debug;

import java.util.Iterator;
import java.util.function.Consumer;

/**
 * An abstract TractionIterator implementation that wraps around an Iterable.
 * <P>
 * This class could also be used to wrap existing Iterables, with some minor caveats:
 * <UL>
 * <LI>reset() obtains a fresh iterator from the wrapped Iterable via Iterable.iterator(), so the wrapped
 * 	iterable must support repeated iteration. This method is called during the constructor.
 * <LI>size(), isEmpty() and forEach are available, as they are simply wrappers of the equivalent Iterables
 * 	strategies.
 * </UL>
 * <P>
 */
public abstract class TractionCollectionIterator<E> extends GenericTractionIterator<E> implements TractionIterator<E>
{
	protected final Iterable<? extends E> iterable;
	private Iterator<? extends E> iter;

	public TractionCollectionIterator(Iterable<? extends E> iterable)
	{
		super();
		this.iterable = iterable;
		// Calls the overridable reset() during construction, so subclass fields are not yet
		// initialised if a subclass overrides it.
		reset();
	}


	@Override
	public void reset()
	{
		iter = iterable.iterator();
	}


	@Override
	public boolean hasNext()
	{
		return iter.hasNext();
	}


	@Override
	public E next()
	{
		// Past the end this logs a warning and returns null rather than throwing
		// NoSuchElementException.
		if (hasNext()) {
			return iter.next();
		} else {
			Debug.logWarning(this + " had no next element to return; callers should invoke hasNext() before invoking next().");
			return null;
		}
	}


	@Override
	public final int size()
	{
		// Counts the whole iterable, not the remaining elements, and may iterate it fully each
		// call for non-collection iterables.
		return Iterables.size(iterable);
	}


	@Override
	public final boolean isEmpty()
	{
		return Iterables.isEmpty(iterable);
	}


	protected final void forEach(Consumer<E> action)
	{
		iterable.forEach(action);
	}
}
