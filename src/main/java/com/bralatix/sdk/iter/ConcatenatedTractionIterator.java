/*
 * Chains several wrapped traction iterators into one element sequence with Guava's
 * Iterators.concat, which drains each wrapped iterator in the order the iterable yields them.
 * reset() resets every wrapped iterator and then rebuilds the chain, so the wrapped iterable must
 * support being iterated more than once. CopiedIterator hands out copies of the iterators it wraps
 * rather than the iterators themselves.
 */
package com.bralatix.sdk.iter;

import com.google.common.collect.Iterators;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A {@link TractionIterator} that concatenates iteration over
 * multiple other {@link TractionIterator} instances of the same
 * class.
 */
public abstract class ConcatenatedTractionIterator<E> extends GenericTractionIterator<E>{

	public static final class CopiedIterator<E> implements Iterator<TractionIterator<E>> {
		
		public final Iterator<? extends TractionIterator<E>> iter;
		
		public CopiedIterator(Iterator<? extends TractionIterator<E>> iter) {
			this.iter = iter;
		}
		
		@Override
		public final boolean hasNext() {
			return iter.hasNext();
		}

		@Override
		public final TractionIterator<E> next() {
			return iter.next().copy();
		}
		
	}

	protected final Iterable<? extends TractionIterator<E>> wrapped;
	private Iterator<E> concatenated;

	public ConcatenatedTractionIterator(Iterable<? extends TractionIterator<E>> wrapped) {
		super();
		this.wrapped = wrapped;
		init();
	}

	private final void init() {
		// Runs from the constructor and from reset(), and a fresh iterator over wrapped restarts
		// the chain at its first iterator.
		concatenated = Iterators.concat(wrapped.iterator());
	}
	
	protected final Iterable<? extends TractionIterator<E>> getWrapped() {
		return wrapped;
	}
	
	@Override
	public final void reset() {
		// Reset each wrapped iterator.
		for(TractionIterator<E> iter: wrapped) {
			iter.reset();
		}
		// Reset ourself.
		init();
	}

	@Override
	public final boolean hasNext() {
		return concatenated.hasNext();
	}

	@Override
	public final E next() {
		// Checking first means an exhausted chain throws NoSuchElementException from here.
		if (hasNext()) {
			return concatenated.next();
		}
		else {
			throw new NoSuchElementException();
		}
	}

}
