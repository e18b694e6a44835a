package com.bralatix.sdk.iter;

import com.bralatix.sdk.ProjectUsage;

import java.util.NoSuchElementException;

/**
 * Iterator over ProjectUsage instances; nextProjectUsage() is the typed form of next().
 */
public interface ProjectUsageIterator extends TractionIterator<ProjectUsage>
{
	/**
	 * An empty iterator - won't return any results
	 */
	static final ProjectUsageIterator EMPTY_PROJECT_USAGE_ITERATOR =
		new ProjectUsageIterator() {

			// Unlike the other empty iterators here, remove() is a silent no-op instead of
			// throwing UnsupportedOperationException.
			@Override public final void remove() { }
			@Override public final void reset() { /* do nothing */ }
			@Override public final boolean hasNext() { return false; }
			// This empty iterator throws on next() rather than returning null as ProjectIterator
			// and UserIterator do, so callers must check hasNext() first.
			@Override public final ProjectUsage next() { throw new NoSuchElementException(); }
			@Override public final int size() { return 0; }
			@Override public final boolean isEmpty() { return true; }
			// Delegates to next(), so it throws NoSuchElementException as well.
			@Override public final ProjectUsage nextProjectUsage() { return next(); }
			@Override public final ProjectUsageIterator copy() { return this; }
		};


	/**
	 * The next ProjectUsage returned by this iterator, or {@code null} if all items have been traversed.
	 * <P>
	 * The return value of this method should be identical to next(), but may be strongly-typed.
	 * Callers should ensure that hasNext() returns true before invoking this method, as outlined in
	 * the {@link #next()} documentation.
	 * <P>
	 * @return the next ProjectUsage returned by this iterator, or {@code null} if all items have been traversed.
	 */
	default ProjectUsage nextProjectUsage() {
	    return next();
	}


	/**
	 * Returns a new copy of this ProjectUsageIterator which iterates over the same sequence. Any changes to the state
	 * (e.g. because a method such as next() is invoked) of this ProjectUsageIterator starting after the copy() is
	 * called aren't reflected in the returned iterator or vice versa.
	 * <P>
	 * @return a new copy of this ProjectUsageIterator which iterates over the same sequence. Any changes to the
	 * state (e.g. because a method such as next() is invoked) of this ProjectUsageIterator starting after the copy() is
	 * called aren't reflected in the returned iterator or vice-versa.
	 */
	@Override public ProjectUsageIterator copy();
}
