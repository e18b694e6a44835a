package com.bralatix.sdk.iter;

import com.google.common.annotations.Beta;

import java.util.Iterator;

/**
 * Iterable implementation whose iterators forward to the iterators of a backing
 * {@link Iterable}, wrapped in {@link GenericStaticForwardingIterator} or
 * {@link GenericStaticForwardingTractionIterator} instances.
 */
@Beta
public final class GenericStaticForwardingIterable<T> implements Iterable<T> {

	public static final <T> GenericStaticForwardingIterable<T> getInstance(Iterable<? extends T> iterable) {
		// An instance of this class is returned as it is, to avoid wrapping it a second time.
		if (iterable instanceof GenericStaticForwardingIterable) return (GenericStaticForwardingIterable<T>)iterable;
		else return new GenericStaticForwardingIterable<T>(iterable);
	}

	@SuppressWarnings("unchecked")
	public static final <T> Iterable<T> getInstance(Iterator<? extends T> iter) {
		// A TractionIterator keeps its extra operations, such as copy(), by taking the
		// TractionIterator path.
		if (iter instanceof TractionIterator) return getInstanceForTractionIterator((TractionIterator<T>)iter);
		else return new GenericStaticForwardingIterable<>(() -> new GenericStaticForwardingIterator<>(iter));
	}

	public static final <T> Iterable<T> getInstanceForTractionIterator(TractionIterator<? extends T> iter) {
		return new GenericStaticForwardingIterable<>(() -> new GenericStaticForwardingTractionIterator<>(iter));
	}

	private final Iterable<? extends T> iterable;

	public GenericStaticForwardingIterable(Iterable<? extends T> iterable) {
		this.iterable = iterable;
	}

	@SuppressWarnings("unchecked")
	@Override
	public final Iterator<T> iterator() {

		// Each call to iterator() asks the backing iterable for a fresh iterator and then wraps
		// it.
		Iterator<? extends T> iter = this.iterable.iterator();
		/* Iterators that already are forwarding instances are returned as they are. */
		if (iter instanceof GenericStaticForwardingTractionIterator) return (GenericStaticForwardingTractionIterator<T>)iter;
		else if (iter instanceof GenericStaticForwardingIterator) return (GenericStaticForwardingIterator<T>)iter;
		/* Otherwise, use a forwarding instance for the raw iterator type. */
		else if (iter instanceof TractionIterator) return new GenericStaticForwardingTractionIterator<T>((TractionIterator<? extends T>)iter);
		else return new GenericStaticForwardingIterator<T>(iter);
	}
}
