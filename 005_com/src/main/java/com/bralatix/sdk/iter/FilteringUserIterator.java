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
		return next();
	}

	@Override
	public final UserIterator copy() {
		// Passes a copy of the wrapped iterator, so the original and the copy advance
		// independently.
		return new FilteringUserIterator(this.wrap.copy(), this.filter);
	}
}
