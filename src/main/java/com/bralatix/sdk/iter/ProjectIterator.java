package com.bralatix.sdk.iter;

import com.bralatix.sdk.Project;

/**
 * Iterator over Project instances; nextProject() is the typed form of next() and must return the
 * same value.
 */
public interface ProjectIterator extends TractionIterator<Project>
{
	/**
	 * An empty iterator - won't return any results
	 */
	static final ProjectIterator EMPTY_PROJECT_ITERATOR =
		new ProjectIterator() {

			// This empty iterator refuses remove() outright, while the one in ProjectUsageIterator
			// silently ignores it.
			@Override public final void remove() { throw new UnsupportedOperationException(); }
			@Override public final void reset() { /* do nothing */ }
			@Override public final boolean hasNext() { return false; }
			// Returns null rather than throwing, matching the TractionIterator contract that
			// next() past the end yields null.
			@Override public final Project next() { return null; }
			@Override public final Project nextProject() { return null; }
			@Override public final int size() { return 0; }
			@Override public final boolean isEmpty() { return true; }
			// A stateless singleton can hand itself out as its own copy, because no call ever
			// changes its state.
			@Override public final ProjectIterator copy() { return this; }
		};


	/**
	 * The next Project returned by this iterator, or {@code null} if all items have been traversed.
	 * <P>
	 * The return value of this method should be identical to next(), but may be strongly-typed.
	 * Callers should ensure that hasNext() returns true before invoking this method, as outlined in
	 * the {@link #next()} documentation.
	 * <P>
	 * @return the next Project returned by this iterator, or {@code null} if all items have been traversed.
	 */
	default Project nextProject() {
	    return next();
	}


	/**
	 * Returns a new copy of this ProjectIterator which iterates over the same sequence. Any changes to the state
	 * (e.g. because a method such as next() is invoked) of this ProjectIterator starting after the copy() is
	 * called aren't reflected in the returned iterator or vice versa.
	 * <P>
	 * @return a new copy of this ProjectIterator which iterates over the same sequence. Any changes to the
	 * state (e.g. because a method such as next() is invoked) of this ProjectIterator starting after the copy() is
	 * called aren't reflected in the returned iterator or vice-versa.
	 */
	@Override public ProjectIterator copy();
}
