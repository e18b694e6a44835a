package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * Auto-generated: Test Label has icon
 * 
 * True if the Current Label has icon
 */
public final class Label_icon extends BooleanTag {

	public Label_icon(Configuration configuration) {
		super(configuration);
	}


	/**
	 * Checks the icon through the current journal request. Any error falls back to false.
	 */
	public final boolean isTrue(Scope scope) {

		return isTrueWithDefaultErrorHandling(scope, () -> 

			scope.getCurrentLabel().hasIcon(scope.getCurrentJournalRequest())

		, false);

	}

}
