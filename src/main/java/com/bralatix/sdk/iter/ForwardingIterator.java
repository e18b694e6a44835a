package com.bralatix.sdk.iter;

import com.google.common.collect.ForwardingObject;

import java.util.Iterator;

/**
 * An iterator that forwards the plain iterator methods to {@link #delegate()}. Unlike Guava's
 * ForwardingIterator the delegate may iterate over a subtype of <code>T</code>.
 */
public abstract class ForwardingIterator<T> extends ForwardingObject implements Iterator<T> {

	protected ForwardingIterator() {
	}

	/** The delegate Iterator used to back this iterator. */
	@Override
	protected abstract Iterator<? extends T> delegate();

	@Override
	public boolean hasNext() {
		return delegate().hasNext();
	}

	@Override
	public T next() {
		return delegate().next();
	}

	@Override
	public void remove() {
		delegate().remove();
	}
}
