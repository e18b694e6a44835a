package com.bralatix.sdk.sdl.tag.lang;

import com.bralatix.sdk.sdl.Scope;

/**
 * Tag that always result in a true value.
 * 
 */
public final class TrueTag extends BooleanTag {
	/**
	 * Returns true for any scope.
	 */
	@Override
	public final boolean isTrue(Scope scope) {
		// Constant true, so in a switch a TrueTag case matches whenever it is reached.
		return true;
	} /** isTrue **/
}
