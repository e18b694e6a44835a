/*
 * Loops over the journal's admin user set, filtered and sorted by the inherited attribute
 * handling.
 */
package com.bralatix.sdk.tag;

import com.bralatix.sdk.UserSet;
import com.bralatix.sdk.sdl.Scope;

public final class AdministerUsersTag extends AbstractUserSetTag {

	@Override
	protected final UserSet getUserSet(Scope scope) {
		return scope.getContext().getJournal().getAdminUsers(scope.getContext());
	}

}
