package com.bralatix.sdk.tag;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * True if the security manager accepts the browser id of the current context.
 */
public final class CheckBrowserId extends BooleanTag {
	/**
	 * Asks the security manager whether the browser id in the current context is accepted.
	 */
	@Override
	public final boolean isTrue(Scope scope) {
		return scope.getContext().getSecurityManager().checkBrowserIdQ(scope.getContext());
	}
}
