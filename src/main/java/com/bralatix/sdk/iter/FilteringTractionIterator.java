package com.bralatix.sdk.iter;

import com.bralatix.sdk.util.log.Debug;

import java.util.function.Predicate;

/**
 * Filters elements that are disallowed by the filter function.
 * <p/>
 * <code>null</code> elements of the wrapped iterator are always skipped.
 */
public abstract class FilteringTractionIterator<E, I extends TractionIterator<E>> extends GenericTractionIterator<E> {

	protected final I wrap;
	protected final Predicate<? super E> filter;
	private boolean ready = false;
	private E next;

	public FilteringTractionIterator(I wrap, Predicate<? super E> filter) {
		this.wrap = wrap;
		this.filter = filter;
	}

	@Override
	public final boolean hasNext() {
		ensureReady();
		return next == null ? false : true;
	}

	@Override
	public final E next() {
		ensureReady();

		if (next == null) {
			// Returns null instead of throwing NoSuchElementException, which the Iterator contract
			// would require.
			Debug.logWarning(this + " had no next element to return; callers should invoke hasNext() before invoking next().");
			return null;
		}

		E ret = this.next;
		this.next = null;
		this.ready = false;

		return ret;
	}

	@Override
	public final void remove() throws UnsupportedOperationException {
		// Removes from the wrapped iterator's current position, which lookahead may have moved
		// beyond the element last returned.
		this.wrap.remove();
	}

	@Override
	public final void reset() {
		this.wrap.reset();
		this.next = null;
		this.ready = false;
	}

	private final void ensureReady() {
		if (this.ready) return;
		this.next = loadNext();
		this.ready = true;
	}

	private final E loadNext() {
		while (this.wrap.hasNext()) {
			E candidate = this.wrap.next();
			// Null is used to signal exhaustion, so null elements are skipped to keep hasNext()
			// meaningful.
			if (candidate == null) continue;

			/* Apply the filter. */
			if (filter.test(candidate)) return candidate;
			/* Else if the candidate is filtered, we discard it and move on. */
		}
		
		/* Exhausted underlying iterator. */
		return null;
	}
}
