/*
 * Evaluates a boolean condition that is true when the latest entry of the current file's entry
 * traction id reports itself hidden in the scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class File_EntryTractionId_Latest_Hidden extends BooleanTag {
	public File_EntryTractionId_Latest_Hidden(Configuration configuration) {
		super(configuration);
	}

	@Override
	public final boolean isTrue(final Scope scope) {
		try {
			// getLatest and isHidden both receive the same scope context.
			return scope.getCurrentFile().getEntryTractionId()
					.getLatest(scope.getContext()).isHidden(scope.getContext());
		} catch (NullPointerException e) {
			logMissingObjectWarning(scope, e);
		} catch (RuntimeException e) {
			logWarning(scope, e, "Unexpected SDL tag evaluation error");
		}
		// Fallback after a logged exception, so the Visible tag for the same entry can also be
		// false.
		return false;
	}
}
