package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.UserSet;
import com.bralatix.sdk.iter.UserIterator;
import com.bralatix.sdk.sdl.Scope;

public class SelectUserActive extends SelectUser {
	@Override
	public UserIterator getUserIterator(Scope scope, UserSet allusers, UserSet.SortOrder sort) {
		// The options are the active users in the requested order.
		return allusers.getActive(sort);
	}
}
