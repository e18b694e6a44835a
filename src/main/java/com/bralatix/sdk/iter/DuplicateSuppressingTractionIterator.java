package com.bralatix.sdk.iter;

import com.google.common.annotations.Beta;

import java.util.HashSet;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * Filters elements that occur more than once in the underlying iterable stream,
 * using an elementID to detect the duplicates.
 */
@Beta
public abstract class DuplicateSuppressingTractionIterator<E, D, I extends TractionIterator<E>> extends GenericTractionIterator<E> {

	protected final I iter;
	private final Set<D> seenIds;

	/* Lookahead data for implementing hasNext(), next(). */
	private E next = null;
	private boolean ready = false;

	public DuplicateSuppressingTractionIterator(I iter) {
		this.iter = iter;
		this.seenIds = new HashSet<>();
	}

	@Override
	public final boolean hasNext() {
		ensureReady();
		return next == null ? false : true;
	}

	@Override
	public final E next() {
		ensureReady();
		if (next == null) throw new NoSuchElementException();

		E ret = next;
		next = null;
		ready = false;

		// The id is recorded only when an element is handed out, so a duplicate sitting in the
		// lookahead is not yet counted as seen.
		seenIds.add(getId(ret));
		return ret;
	}

	@Override
	public final void remove() throws UnsupportedOperationException {
		// Delegates to the underlying iterator, whose position may already be past the element
		// last returned here because hasNext() reads ahead.
		iter.remove();
	}

	@Override
	public final void reset() throws UnsupportedOperationException {
		/* Reset the underlying iterator. */
		iter.reset();

		/* Reset our elided-element tracking. */
		seenIds.clear();
		// Clearing the lookahead too means the next hasNext() reloads from the reset stream
		// instead of returning a stale element.
		next = null;
		ready = false;
	}

	protected abstract D getId(E element);

	private final void ensureReady() {
		if (ready) return;
		next = loadNext();
		ready = true;
	}

	private final E loadNext() {
		while (iter.hasNext()) {
			E candidate = iter.next();
			// A null candidate here would be indistinguishable from exhaustion, because a null
			// lookahead makes hasNext() return false.
			if (!seenIds.contains(getId(candidate))) return candidate; /* Return the element. */
			/* Otherwise, we skip over the element. */
		}

		/* Exhausted underlying iterator. */
		return null;
	}
}
