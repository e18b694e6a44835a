/*
 * User-typed filter over a UserIterator, with nextUser and copy delegating to the shared filtering
 * base.
 */
package com.bralatix.sdk.iter;

import com.bralatix.sdk.User;

import java.util.function.Predicate;

/**
 * Filtering adapter {@link UserIterator}
 */
public final class FilteringUserIterator extends FilteringTractionIterator<User, UserIterator> implements UserIterator {

	public FilteringUserIterator(UserIterator wrap, Predicate<? super User> filter) {
		super(wrap, filter);
	}

	@Override
	public final User nextUser() {
		// Returns null, not an exception, when no further user passes the filter.
		return next();
	}

	@Override
	public final UserIterator copy() {
		return new FilteringUserIterator(this.wrap, this.filter);
	}
}
