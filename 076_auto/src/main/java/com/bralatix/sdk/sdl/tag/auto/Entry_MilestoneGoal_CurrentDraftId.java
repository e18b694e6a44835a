/*
 * Writes the current draft id of the current entry's milestone goal for the current journal
 * request, as text from String.valueOf.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/** Tag to get the current draft id for milestone entry goal. */
public final class Entry_MilestoneGoal_CurrentDraftId extends Tag {
	@Override
	public final void eval(final Scope scope, final PrintWriter output) throws IOException {
		try {
			final String value = String.valueOf(scope.getCurrentEntry()
					.getMilestoneGoal(scope.getCurrentJournalRequest()).getCurrentDraftId());
			write_if_not_null(output, value);
		} catch (NullPointerException ex) {
			// A null entry or goal ends here: a missing-object warning is logged and nothing is
			// written.
			logMissingObjectWarning(scope, ex);
		} catch (RuntimeException ex) {
			logWarning(scope, ex, "Unexpected SDL tag evaluation error");
		}
	}
}
