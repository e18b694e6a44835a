/*
 * User iterator over an Iterable; nextUser returns next(), and copy() wraps the same iterable in a
 * new instance.
 */
package com.bralatix.sdk.iter;

import com.bralatix.sdk.User;

public class CollectionUserIterator extends TractionCollectionIterator<User> implements UserIterator {

	public CollectionUserIterator(Iterable<? extends User> list) {
		super(list);
	}

	@Override
	public User nextUser() {
		return next();
	}
	
	@Override
	public final UserIterator copy() {
		return new CollectionUserIterator(iterable);
	}

}
