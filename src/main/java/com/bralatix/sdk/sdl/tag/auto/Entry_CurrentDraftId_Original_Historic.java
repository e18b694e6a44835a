/*
 * Answers isHistoric for the original object of the current entry's draft id under the scope's
 * context; errors are logged and yield false.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Entry_CurrentDraftId_Original_Historic extends BooleanTag {
	public Entry_CurrentDraftId_Original_Historic(Configuration configuration) {
		super(configuration);
	}


	@Override
	public final boolean isTrue(final Scope scope) {
		try {
			return scope.getCurrentEntry().getCurrentDraftId()
					.getOriginal().isHistoric(scope.getContext());
		} catch (NullPointerException e) {
			// Catching NullPointerException first gives missing objects their own warning; the
			// RuntimeException clause below takes the rest.
			logMissingObjectWarning(scope, e);
		} catch (RuntimeException e) {
			logWarning(scope, e, "Unexpected SDL tag evaluation error");
		}
		return false;
	}
}
