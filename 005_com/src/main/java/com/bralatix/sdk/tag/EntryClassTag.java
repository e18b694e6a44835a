/*
 * Conditional tag that, when the subclass finds an entry class, registers it both as the current
 * configured element and as the current EntryClass; null yields false.
 */
package com.bralatix.sdk.tag;

import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.config.tag.ConfiguredElementsTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanScopeTag;

public abstract class EntryClassTag extends BooleanScopeTag {

	protected abstract EntryClass getEntryClass(Scope scope);

	@Override
	public final boolean isTrue(Scope scope) {
		EntryClass ec = getEntryClass(scope);
		if (ec == null) return false;

		ConfiguredElementsTag.setCurrentConfiguredElement(scope, ec);
		scope.setCurrent(EntryClass.class, ec);
		return true;
	}

}
