/*
 * Writes the document display id of the current entry's milestone goal for the current journal
 * request, passing the string directly to write_if_not_null.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/** Tag to get the document display id for milestone entry goal. */
public final class Entry_MilestoneGoal_DocumentDisplayId extends Tag {
	@Override
	public final void eval(final Scope scope, final PrintWriter output) throws IOException {
		try {
			final String value = scope.getCurrentEntry().getMilestoneGoal(scope.getCurrentJournalRequest())
					.getDocumentDisplayId();
			write_if_not_null(output, value);
		} catch (NullPointerException ex) {
			// A null entry or goal is logged as a missing object and produces no output.
			logMissingObjectWarning(scope, ex);
		} catch (RuntimeException ex) {
			logWarning(scope, ex, "Unexpected SDL tag evaluation error");
		}
	}
}
