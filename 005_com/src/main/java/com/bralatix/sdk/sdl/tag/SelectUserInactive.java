/*
 * Supplies the SelectUser base tag with the journal's inactive users, in the requested sort order,
 * as its option list.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.UserSet;
import com.bralatix.sdk.iter.UserIterator;
import com.bralatix.sdk.sdl.Scope;

public class SelectUserInactive extends SelectUser {
	public SelectUserInactive(Configuration config) {
		super(config);
	}

	@Override
	public UserIterator getUserIterator(Scope scope, UserSet allusers, UserSet.SortOrder sort) {
		return allusers.getInactive(sort);
	}
}
