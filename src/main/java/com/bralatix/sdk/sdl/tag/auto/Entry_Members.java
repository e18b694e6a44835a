/*
 * Supplies the current entry's members to AbstractUserSetTag as the user set that the
 * "entry.members" tag works on.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.UserSet;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.tag.AbstractUserSetTag;

/**
 * Description of the SDL Tag "entry.members".
 * 
 */

public final class Entry_Members extends AbstractUserSetTag {

	public Entry_Members(Configuration configuration) {
		super(configuration);
	}

	@Override
	protected final UserSet getUserSet(Scope scope) {
		// The lambda defers getCurrentEntry until the helper calls it; null travels as the third
		// argument.
		return getObjectWithDefaultErrorHandling(
				scope,
				() -> scope.getCurrentEntry().getMembers(),
				null);
	}

}
