/*
 * Tests, as a boolean tag, whether the latest entry behind the current file's entry traction id is
 * historic in the scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class File_EntryTractionId_Latest_Historic extends BooleanTag {
	public File_EntryTractionId_Latest_Historic(Configuration configuration) {
		super(configuration);
	}

	@Override
	public final boolean isTrue(final Scope scope) {
		try {
			return scope.getCurrentFile().getEntryTractionId()
					.getLatest(scope.getContext())
					.isHistoric(scope.getContext());
		} catch (NullPointerException e) {
			// NullPointerException is caught before RuntimeException because it is a subclass; the
			// reverse order would not compile.
			logMissingObjectWarning(scope, e);
		} catch (RuntimeException e) {
			logWarning(scope, e, "Unexpected SDL tag evaluation error");
		}
		// Both catch paths fall through to false.
		return false;
	}
}
