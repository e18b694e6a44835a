/*
 * Loops over the journal's full user set, filtered and sorted by the inherited attribute handling.
 */
package com.bralatix.sdk.tag;

import com.bralatix.sdk.UserSet;
import com.bralatix.sdk.sdl.Scope;

public final class AllUsersTag extends AbstractUserSetTag {

	@Override
	protected final UserSet getUserSet(Scope scope) {
		return scope.getContext().getJournal().getUsers(scope.getContext());
	}

}
