package com.bralatix.sdk.iter;

import com.bralatix.sdk.view.ViewActionDisplay;

/**
 * Iterator over ViewActionDisplay instances; nextViewActionDisplay() is the typed form of next().
 */
public interface ViewActionDisplayIterator extends TractionIterator<ViewActionDisplay>
{
	/**
	 * An empty iterator - won't return any results
	 */
	static final ViewActionDisplayIterator EMPTY_VIEW_ACTION_DISPLAY_ITERATOR =
		new ViewActionDisplayIterator() {

			// remove() always throws on the empty instance.
			@Override public final void remove() { throw new UnsupportedOperationException(); }
			@Override public final void reset() { /* do nothing */ }
			@Override public final boolean hasNext() { return false; }
			// Returns null at the end instead of throwing, so callers that test for null and
			// callers that test hasNext() both stop correctly.
			@Override public final ViewActionDisplay next() { return null; }
			@Override public final ViewActionDisplay nextViewActionDisplay() { return null; }
			@Override public final int size() { return 0; }
			@Override public final boolean isEmpty() { return true; }
			// Safe to share: no method mutates state, so the singleton serves as its own
			// independent copy.
			@Override public final ViewActionDisplayIterator copy() { return this; }
		};


	/**
	 * The next ViewActionDisplay returned by this iterator, or {@code null} if all items have been traversed.
	 * <P>
	 * The return value of this method should be identical to next(), but may be strongly-typed.
	 * Callers should ensure that hasNext() returns true before invoking this method, as outlined in
	 * the {@link #next()} documentation.
	 * <P>
	 * @return the next ViewActionDisplay returned by this iterator, or {@code null} if all items have been traversed.
	 */
	default ViewActionDisplay nextViewActionDisplay() {
	    return next();
	}


	/**
	 * Returns a new copy of this ViewActionDisplayIterator which iterates over the same sequence. Any changes to the state
	 * (e.g. because a method such as next() is invoked) of this ViewActionDisplayIterator starting after the copy() is
	 * called aren't reflected in the returned iterator or vice versa.
	 * <P>
	 * @return a new copy of this ViewActionDisplayIterator which iterates over the same sequence. Any changes to the
	 * state (e.g. because a method such as next() is invoked) of this ViewActionDisplayIterator starting after the copy() is
	 * called aren't reflected in the returned iterator or vice-versa.
	 */
	@Override public ViewActionDisplayIterator copy();
}
