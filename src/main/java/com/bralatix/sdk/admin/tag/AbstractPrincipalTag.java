/*
 * Boolean scope tag whose condition is whether the subclass supplies a principal; a found
 * principal is also stored as the scope's current Principal.
 */
package com.bralatix.sdk.admin.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanScopeTag;

public abstract class AbstractPrincipalTag extends BooleanScopeTag {

	public AbstractPrincipalTag(Configuration config) {
		super(config);
	}

	/* 
	 * @see com.bralatix.sdk.sdl.tag.lang.BooleanScopeTag#isTrue(com.bralatix.sdk.sdl.Scope)
	 */
	@Override
	public final boolean isTrue(final Scope scope) {
		final Principal p = getPrincipal(scope);
		if (p == null) {
			// not allowed
			return false;
		} else {
			// set as the current principal
			scope.setCurrent(Principal.class, p);
			return true;
		}
	}

	protected abstract Principal getPrincipal(final Scope scope);
}
