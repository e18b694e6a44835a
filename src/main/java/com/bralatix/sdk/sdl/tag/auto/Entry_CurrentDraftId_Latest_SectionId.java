/*
 * Writes getSectionId of the latest object for the current entry's draft id directly, without
 * String.valueOf, so write_if_not_null receives the value exactly as returned.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Entry_CurrentDraftId_Latest_SectionId extends Tag {
	public Entry_CurrentDraftId_Latest_SectionId(Configuration configuration) {
		super(configuration);
	}


	@Override
	public final void eval(final Scope scope, final PrintWriter writer)
			throws IOException {
		try {
			write_if_not_null(
					writer,
					scope.getCurrentEntry().getCurrentDraftId()
							.getLatest(scope.getContext()).getSectionId());
		} catch (NullPointerException e) {
			// If getCurrentEntry, getCurrentDraftId or getLatest yields null, the chain throws
			// before anything is written and the warning is logged here.
			logMissingObjectWarning(scope, e);
		} catch (RuntimeException e) {
			logWarning(scope, e, "Unexpected SDL tag evaluation error");
		}
	}
}
