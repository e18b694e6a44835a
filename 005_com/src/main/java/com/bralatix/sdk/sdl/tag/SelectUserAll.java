/*
 * Supplies the SelectUser base tag with all of the journal's users, in the requested sort order,
 * as its options.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.UserSet;
import com.bralatix.sdk.iter.UserIterator;
import com.bralatix.sdk.sdl.Scope;

public class SelectUserAll extends SelectUser {
	public SelectUserAll(Configuration config) {
		super(config);
	}

	@Override
	public UserIterator getUserIterator(Scope scope, UserSet allusers, UserSet.SortOrder sort) {
		return allusers.getAll(sort);
	}
}
