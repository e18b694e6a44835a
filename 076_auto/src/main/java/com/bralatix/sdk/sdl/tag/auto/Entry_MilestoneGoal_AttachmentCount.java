/*
 * Writes the attachment count of the milestone goal the current entry gives for the scope's
 * current journal request, as text from String.valueOf.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/** Tag to get the attachment count for milestone entry goal. */
public final class Entry_MilestoneGoal_AttachmentCount extends Tag {
	@Override
	public final void eval(final Scope scope, final PrintWriter output) throws IOException {
		try {
			final String value = String.valueOf(scope.getCurrentEntry()
					.getMilestoneGoal(scope.getCurrentJournalRequest()).getAttachmentCount());
			write_if_not_null(output, value);
		} catch (NullPointerException ex) {
			// A null entry or goal lands here and is logged as a missing object; the output stays
			// untouched.
			logMissingObjectWarning(scope, ex);
		} catch (RuntimeException ex) {
			logWarning(scope, ex, "Unexpected SDL tag evaluation error");
		}
	}
}
