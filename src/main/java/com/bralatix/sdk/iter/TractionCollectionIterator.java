/*
 * Walks a fixed iterable through a fresh Java iterator, which `reset` replaces so iteration
 * restarts from the first element. Size and emptiness are read from the whole iterable, not from
 * how far iteration has gone.
 */
package com.bralatix.sdk.iter;

import com.google.common.collect.Iterables;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.function.Consumer;

import javax.annotation.Nonnull;

/**
 * Abstract iterator class that is based on a collection
 * @param <E> Element type that should by iterated
 */
public abstract class TractionCollectionIterator<E> extends GenericTractionIterator<E> implements TractionIterator<E> {
	
	protected final Iterable<? extends E> results;
	private Iterator<? extends E> iter;
	
	public TractionCollectionIterator(final Iterable<? extends E> results) {
		Objects.requireNonNull(results, "results");
		this.results = results;
		// Needed before any `hasNext` or `next`, since `iter` is otherwise null.
		this.reset();	
	}
	
	@Override
	public void reset() {
		iter = results.iterator();
	}
	
	@Override
	public boolean hasNext() {
		return iter.hasNext();
	}

	@Override
	@Nonnull
	public E next() {
		if (hasNext()) {
			return iter.next();
		} else {
			throw new NoSuchElementException(this + " has no next element.");
		}
	}
	
	@Override
	public final int size() {
		// Recounts the iterable on each call and ignores the current position.
		return Iterables.size(results);
	}
	
	@Override
	public final boolean isEmpty() {
		return Iterables.isEmpty(results);
	}
	
	/**
	 * Visits every result, whatever the current position.
	 */
	protected final void forEach(final Consumer<E> action) {
		results.forEach(action);
	}
	
}
