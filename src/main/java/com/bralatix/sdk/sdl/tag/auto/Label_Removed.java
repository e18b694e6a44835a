package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * Auto-generated: Label Removed
 * 
 * True if the Current Label has been removed
 * 
 * @see Label_icon
 */
public final class Label_Removed extends BooleanTag {

	public Label_Removed(Configuration configuration) {
		super(configuration);
	}


	/**
	 * True only when the current label reports itself removed. An error during the check yields
	 * false.
	 */
	public final boolean isTrue(Scope scope) {

		return isTrueWithDefaultErrorHandling(scope, () -> 

			scope.getCurrentLabel().isRemoved()

		, false);

	}

}
