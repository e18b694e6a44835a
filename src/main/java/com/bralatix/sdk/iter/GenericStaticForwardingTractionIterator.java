/*
 * Wraps one fixed TractionIterator, which delegate() hands to the forwarding superclass, and
 * copy() wraps a copy of that iterator.
 */
package com.bralatix.sdk.iter;

/**
 * A complete forwarding {@link TractionIterator} implementation.
 */
public final class GenericStaticForwardingTractionIterator<T>  extends ForwardingTractionIterator<T> {

	private final TractionIterator<? extends T> iter;

	public GenericStaticForwardingTractionIterator(TractionIterator<? extends T> iter) {
		this.iter = iter;
	}

	@Override
	protected final TractionIterator<? extends T> delegate() {
		return this.iter;
	}

	@Override
	public final TractionIterator<T> copy() {
		// Wraps the backing iterator's copy rather than sharing it.
		return new GenericStaticForwardingTractionIterator<>(this.iter.copy());
	}
}
