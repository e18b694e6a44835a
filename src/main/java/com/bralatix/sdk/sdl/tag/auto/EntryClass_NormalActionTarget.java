/*
 * Reports, as a BooleanTag, whether the EntryClass in scope is a normal action target.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * Is this entry class a normal action target?
 */
public final class EntryClass_NormalActionTarget
extends BooleanTag {

	public EntryClass_NormalActionTarget(Configuration aConfiguration) {
		super(aConfiguration);
	}

	@Override
	public final boolean isTrue(Scope aScope) {
		// The EntryClass lookup runs inside the supplier, and false is the default handed to the
		// helper with it.
		return isTrueWithDefaultErrorHandling(aScope, () -> {
			return aScope.getCurrent(EntryClass.class).isNormalActionTarget();
		}, false);
	}

}
