/*
 * Base for principal loop tags: subclasses supply the list, and each iteration publishes the
 * element as the current principal.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.sdl.Scope;

public abstract class PrincipalsTag extends SimpleIteratorLoopTag<Principal> {

	@Override
	protected void modifyScope (Scope scope, Iterable<? extends Principal> list, Principal element, int loopCounter) {
		UserPrincipal.setCurrentPrincipal(scope, element);
	}

}
