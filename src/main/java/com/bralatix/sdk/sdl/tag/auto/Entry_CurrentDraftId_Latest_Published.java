/*
 * Answers whether the latest object for the current entry's draft id isPublished in the scope's
 * context, and answers false when the lookup throws.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Entry_CurrentDraftId_Latest_Published extends BooleanTag {
	public Entry_CurrentDraftId_Latest_Published(Configuration configuration) {
		super(configuration);
	}


	@Override
	public final boolean isTrue(final Scope scope) {
		try {
			return scope.getCurrentEntry().getCurrentDraftId()
					.getLatest(scope.getContext()).isPublished(scope.getContext());
		} catch (NullPointerException e) {
			// Each logged failure falls through to the false below rather than propagating.
			logMissingObjectWarning(scope, e);
		} catch (RuntimeException e) {
			logWarning(scope, e, "Unexpected SDL tag evaluation error");
		}
		return false;
	}
}
