/*
 * Writes the comment count of the current entry's milestone goal for the current journal request,
 * converted to text by String.valueOf.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/** Tag to get the comment count for milestone entry goal. */
public final class Entry_MilestoneGoal_CommentCount extends Tag {
	@Override
	public final void eval(final Scope scope, final PrintWriter output) throws IOException {
		try {
			final String value = String.valueOf(scope.getCurrentEntry()
					.getMilestoneGoal(scope.getCurrentJournalRequest()).getCommentCount());
			write_if_not_null(output, value);
		} catch (NullPointerException ex) {
			// Covers a null current entry or goal; it has to be caught before the broader
			// RuntimeException.
			logMissingObjectWarning(scope, ex);
		} catch (RuntimeException ex) {
			logWarning(scope, ex, "Unexpected SDL tag evaluation error");
		}
	}
}
