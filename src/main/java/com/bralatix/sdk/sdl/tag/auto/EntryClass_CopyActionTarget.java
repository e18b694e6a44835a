package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * Is this entry class a copy action target?
 */
public final class EntryClass_CopyActionTarget
extends BooleanTag {

	public EntryClass_CopyActionTarget(Configuration aConfiguration) {
		super(aConfiguration);
	}

	@Override
	public final boolean isTrue(Scope aScope) {
		return isTrueWithDefaultErrorHandling(aScope, () -> {
			// False is passed as the fallback.
			return aScope.getCurrent(EntryClass.class).isCopyActionTarget();
		}, false);
	}

}
