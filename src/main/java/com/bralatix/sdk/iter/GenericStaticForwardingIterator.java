package com.bralatix.sdk.iter;

import java.util.Iterator;

/**
 * An iterator which forwards all operations to a fixed backing iterator.
 */
public final class GenericStaticForwardingIterator<T> extends ForwardingIterator<T> {

	private final Iterator<? extends T> iter;

	public GenericStaticForwardingIterator(Iterator<? extends T> iter) {
		this.iter = iter;
	}

	@Override
	protected final Iterator<? extends T> delegate() {
		return this.iter;
	}
}
