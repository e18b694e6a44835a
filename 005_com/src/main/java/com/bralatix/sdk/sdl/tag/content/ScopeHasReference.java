/*
 * Gives ScopeHasCurrent the scope's current reference, taken from getCurrentReference, as the
 * value it checks for.
 */
package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Reference;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.ScopeHasCurrent;

public final class ScopeHasReference extends ScopeHasCurrent<Reference> {
	@Override
	protected final Reference getCurrent(Scope scope) {
		return scope.getCurrentReference();
	}
}
