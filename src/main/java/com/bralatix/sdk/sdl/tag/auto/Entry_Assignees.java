/*
 * Supplies, through the protected getUserSet hook declared by AbstractUserSetTag, the set of users
 * assigned to the current entry.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.UserSet;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.tag.AbstractUserSetTag;

/**
 * The set of users assigned to the current entry.
 */
public final class Entry_Assignees
extends AbstractUserSetTag {

	public Entry_Assignees(Configuration aConfiguration) {
		super(aConfiguration);
	}

	@Override
	protected final UserSet getUserSet(Scope aScope) {
		// The entry is looked up inside the supplier, and null is the default handed to the helper
		// with it.
		return getObjectWithDefaultErrorHandling(aScope, () -> {
			return aScope.getCurrentEntry().getAssignees();
		}, null);
	}

}
