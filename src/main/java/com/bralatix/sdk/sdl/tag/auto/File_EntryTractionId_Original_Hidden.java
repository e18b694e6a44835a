/*
 * A boolean tag that is true when the original entry of the current file's entry traction id is
 * hidden in the scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class File_EntryTractionId_Original_Hidden extends BooleanTag {
	public File_EntryTractionId_Original_Hidden(Configuration configuration) {
		super(configuration);
	}

	@Override
	public final boolean isTrue(final Scope scope) {
		try {
			// Only isHidden receives the scope context.
			return scope.getCurrentFile().getEntryTractionId().getOriginal()
					.isHidden(scope.getContext());
		} catch (NullPointerException e) {
			logMissingObjectWarning(scope, e);
		} catch (RuntimeException e) {
			logWarning(scope, e, "Unexpected SDL tag evaluation error");
		}
		// Logged failures read as false, as does the matching Visible-style check.
		return false;
	}
}
