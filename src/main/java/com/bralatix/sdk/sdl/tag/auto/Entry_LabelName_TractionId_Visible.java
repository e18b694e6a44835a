/*
 * Answers whether the current entry's label name id is visible in the scope's context, for use as
 * a boolean condition. Any runtime failure is logged and counts as false.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/** Tag to determine if entry label name id is visible. */
public final class Entry_LabelName_TractionId_Visible extends BooleanTag {
	public Entry_LabelName_TractionId_Visible(Configuration configuration) {
		super(configuration);
	}

	@Override
	public final boolean isTrue(final Scope scope) {
		try {
			return scope.getCurrentEntry().getLabelName().getTractionId().isVisible(scope.getContext());
		} catch (NullPointerException ex) {
			logMissingObjectWarning(scope, ex);
		} catch (RuntimeException ex) {
			logWarning(scope, ex, "Unexpected SDL tag evaluation error");
		}
		// Reached only after one of the handlers above has logged an exception.
		return false;
	}
}
