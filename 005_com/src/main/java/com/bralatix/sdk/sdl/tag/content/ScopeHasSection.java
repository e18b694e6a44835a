/*
 * Gives ScopeHasCurrent the scope's current view section, taken from getCurrentSection, as the
 * value it checks for.
 */
package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.ScopeHasCurrent;
import com.bralatix.sdk.view.Section;

public final class ScopeHasSection extends ScopeHasCurrent<Section> {
	@Override
	protected final Section getCurrent(Scope scope) {
		return scope.getCurrentSection();
	}
}
