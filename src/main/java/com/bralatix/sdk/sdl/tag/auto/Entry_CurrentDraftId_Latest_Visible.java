/*
 * Answers true only when the latest object for the current entry's draft id isVisible in the
 * scope's context; thrown errors become a logged false.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Entry_CurrentDraftId_Latest_Visible extends BooleanTag {
	public Entry_CurrentDraftId_Latest_Visible(Configuration configuration) {
		super(configuration);
	}


	@Override
	public final boolean isTrue(final Scope scope) {
		try {
			return scope.getCurrentEntry().getCurrentDraftId()
					.getLatest(scope.getContext())
					.isVisible(scope.getContext());
		} catch (NullPointerException e) {
			logMissingObjectWarning(scope, e);
		} catch (RuntimeException e) {
			logWarning(scope, e, "Unexpected SDL tag evaluation error");
		}
		// Default answer after a caught failure.
		return false;
	}
}
