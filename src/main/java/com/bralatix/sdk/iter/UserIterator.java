package com.bralatix.sdk.iter;

import com.bralatix.sdk.User;

/**
 * An iterator over User instances.
 */
public interface UserIterator extends TractionIterator<User>
{
	/**
	 * An empty iterator - won't return any results
	 */
	static final UserIterator EMPTY =
		new UserIterator() {

			// remove() is unsupported and throws; next() and nextUser() return null, matching the
			// null-at-end contract.
			@Override public final void remove() { throw new UnsupportedOperationException(); }
			@Override public final void reset() { /* do nothing */ }
			@Override public final boolean hasNext() { return false; }
			@Override public final User next() { return null; }
			@Override public final User nextUser() { return null; }
			@Override public final int size() { return 0; }
			@Override public final boolean isEmpty() { return true; }
			// Copy returns the shared singleton, since it has no state to diverge.
			@Override public final UserIterator copy() { return this; }
		};


	/**
	 * The next User returned by this iterator, or {@code null} if all items have been traversed.
	 * <P>
	 * The return value of this method should be identical to next(), but may be strongly-typed.
	 * Callers should ensure that hasNext() returns true before invoking this method, as outlined in
	 * the {@link #next()} documentation.
	 * <P>
	 * @return the next User returned by this iterator, or {@code null} if all items have been traversed.
	 */
	default User nextUser() {
	    return next();
	}


	/**
	 * Returns a new copy of this UserIterator which iterates over the same sequence. Any changes to the state
	 * (e.g. because a method such as next() is invoked) of this UserIterator starting after the copy() is
	 * called aren't reflected in the returned iterator or vice versa.
	 * <P>
	 * @return a new copy of this UserIterator which iterates over the same sequence. Any changes to the
	 * state (e.g. because a method such as next() is invoked) of this UserIterator starting after the copy() is
	 * called aren't reflected in the returned iterator or vice-versa.
	 */
	@Override public UserIterator copy();
}
