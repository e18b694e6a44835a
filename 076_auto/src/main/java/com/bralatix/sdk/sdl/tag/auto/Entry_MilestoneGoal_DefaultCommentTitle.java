/*
 * Writes the default comment title of the current entry's milestone goal for the current journal
 * request, passed as a string straight to write_if_not_null.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/** Tag to get default comment title for milestone entry goal. */
public final class Entry_MilestoneGoal_DefaultCommentTitle extends Tag {
	@Override
	public final void eval(final Scope scope, final PrintWriter output) throws IOException {
		try {
			final String value = scope.getCurrentEntry().getMilestoneGoal(scope.getCurrentJournalRequest())
					.getDefaultCommentTitle();
			write_if_not_null(output, value);
		} catch (NullPointerException ex) {
			// Reached when the entry or goal is null; the warning is logged and nothing is
			// written.
			logMissingObjectWarning(scope, ex);
		} catch (RuntimeException ex) {
			logWarning(scope, ex, "Unexpected SDL tag evaluation error");
		}
	}
}
