/*
 * Conditional tag that is true when the subclass supplies a user, which becomes the scope's
 * current user; null yields false.
 */
package com.bralatix.sdk.tag;

import com.bralatix.sdk.User;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanScopeTag;

public abstract class AbstractUserTag extends BooleanScopeTag {
	protected abstract User getUser(Scope scope);

	@Override
	public final boolean isTrue(Scope scope) {
		User result = getUser(scope);
		if (result != null) {
			scope.setCurrentUser(result);
			return true;
		} else {
			return false;
		}
	}
}
