/*
 * Supplies the current entry's owners to AbstractUserSetTag as the user set that the
 * "entry.owners" tag works on.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.UserSet;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.tag.AbstractUserSetTag;

/**
 * Description of the SDL Tag "entry.owners".
 * 
 */

public final class Entry_Owners extends AbstractUserSetTag {

	public Entry_Owners(Configuration configuration) {
		super(configuration);
	}

	@Override
	protected final UserSet getUserSet(Scope scope) {
		// The lambda defers getOwners until the helper calls it, and null travels as the third
		// argument.
		return getObjectWithDefaultErrorHandling(
				scope,
				() -> scope.getCurrentEntry().getOwners(),
				null);
	}

}
