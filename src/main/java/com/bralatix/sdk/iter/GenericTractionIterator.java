/*
 * Base iterator: remove() is unsupported, and size() counts elements by draining copy() rather
 * than this iterator.
 */
package com.bralatix.sdk.iter;

import com.google.common.collect.Iterators;

public abstract class GenericTractionIterator<E> implements TractionIterator<E> {

	@Override
	public void remove() {
		throw new UnsupportedOperationException();
	}

	@Override
	public int size() {
		return Iterators.size(copy());
	}
}
