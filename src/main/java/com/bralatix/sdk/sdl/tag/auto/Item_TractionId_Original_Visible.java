/*
 * Tests, as a condition tag, whether the current item's traction id original is visible in the
 * scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Item_TractionId_Original_Visible extends BooleanTag {
	public Item_TractionId_Original_Visible(Configuration configuration) {
		super(configuration);
	}

	public final boolean isTrue(final Scope scope) {	
		try {
			return scope.getCurrentItem().getTractionId().getOriginal().isVisible(scope.getContext());
		} catch (NullPointerException e) {
			logMissingObjectWarning(scope, e);
		} catch (RuntimeException e) {
			logWarning(scope, e, "Unexpected SDL tag evaluation error");
		}

		// Reached only after a caught exception, so a broken chain or error counts as false.
		return false;
	}
}
