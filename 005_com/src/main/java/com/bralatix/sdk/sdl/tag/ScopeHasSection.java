/*
 * Condition tag that is true when SectionsTag finds a current section in the scope, through the
 * inherited null test.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.view.Section;

public final class ScopeHasSection extends ScopeHasCurrent<Section> {
	public ScopeHasSection(Configuration config) {
		super(config);
	}


	@Override
	protected final Section getCurrent(Scope scope) {
		return SectionsTag.getCurrentSection(scope);
	}

}
