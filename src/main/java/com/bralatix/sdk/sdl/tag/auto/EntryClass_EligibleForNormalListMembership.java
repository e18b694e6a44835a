/*
 * Reports, as a BooleanTag, whether the EntryClass in scope is eligible for normal list
 * membership.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * Is this entry class eligible for normal list membership?
 */
public final class EntryClass_EligibleForNormalListMembership
extends BooleanTag {

	public EntryClass_EligibleForNormalListMembership(Configuration aConfiguration) {
		super(aConfiguration);
	}

	@Override
	public final boolean isTrue(Scope aScope) {
		// The EntryClass lookup runs inside the supplier, and false is the default handed to the
		// helper with it, so a failing lookup stays within the helper.
		return isTrueWithDefaultErrorHandling(aScope, () -> {
			return aScope.getCurrent(EntryClass.class).isEligibleForNormalListMembership();
		}, false);
	}

}
