/*
 * Supplies the user iterator for the inherited users tag by asking the journal's user collection,
 * reached through the scope's context, for its active users.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.UserSet;
import com.bralatix.sdk.iter.UserIterator;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.tag.AbstractUsersTag;
import com.tractionsoftware.commons.util.ObjectsUtil;

/**
 * Produces a list of users.
 */
final public class UserSet_Active extends AbstractUsersTag {
	public UserSet_Active(Configuration c) {
		super(c);
	}

	protected final UserIterator getUserIterator(final Scope scope) {
		return getObjectWithDefaultErrorHandling(scope, () -> {
			// The sort attribute is mapped onto a UserSet.SortOrder constant by enumFromString,
			// with null given both as the attribute default and as the enum default.
			return scope.getContext().getJournal().getUsers().getActive(ObjectsUtil.enumFromString(UserSet.SortOrder.class, getAttributeValue("sort", scope, null), null));
		}, null);
	}
}
