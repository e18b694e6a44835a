/*
 * A boolean condition that holds when the original entry of the current file's entry traction id
 * is published in the scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class File_EntryTractionId_Original_Published extends BooleanTag {
	public File_EntryTractionId_Original_Published(Configuration configuration) {
		super(configuration);
	}

	@Override
	public final boolean isTrue(final Scope scope) {
		try {
			// Only isPublished receives the context.
			return scope.getCurrentFile().getEntryTractionId().getOriginal()
					.isPublished(scope.getContext());
		} catch (NullPointerException e) {
			logMissingObjectWarning(scope, e);
		} catch (RuntimeException e) {
			logWarning(scope, e, "Unexpected SDL tag evaluation error");
		}
		// Logged failures return false, the same answer an unpublished entry gives.
		return false;
	}
}
