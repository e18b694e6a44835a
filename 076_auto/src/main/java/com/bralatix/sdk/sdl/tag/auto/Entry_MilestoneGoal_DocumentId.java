/*
 * Writes the document id string of the milestone goal that the current entry gives for the current
 * journal request; a null link or other runtime error is logged and nothing is written.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/** Tag to get the document id for milestone entry goal. */
public final class Entry_MilestoneGoal_DocumentId extends Tag {
	@Override
	public final void eval(final Scope scope, final PrintWriter output) throws IOException {
		try {
			final String value = scope.getCurrentEntry().getMilestoneGoal(scope.getCurrentJournalRequest())
					.getDocumentId();
			write_if_not_null(output, value);
		} catch (NullPointerException ex) {
			logMissingObjectWarning(scope, ex);
		} catch (RuntimeException ex) {
			logWarning(scope, ex, "Unexpected SDL tag evaluation error");
		}
	}
}
