/*
 * Writes the current published id of the milestone goal that the current entry gives for the
 * current journal request, converted with String.valueOf.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/** Tag to get the current published id for milestone entry goal. */
public final class Entry_MilestoneGoal_CurrentPublishedId extends Tag {
	@Override
	public final void eval(final Scope scope, final PrintWriter output) throws IOException {
		try {
			final String value = String.valueOf(scope.getCurrentEntry()
					.getMilestoneGoal(scope.getCurrentJournalRequest()).getCurrentPublishedId());
			write_if_not_null(output, value);
		} catch (NullPointerException ex) {
			logMissingObjectWarning(scope, ex);
		} catch (RuntimeException ex) {
			// Other runtime errors are logged under a generic message and not rethrown.
			logWarning(scope, ex, "Unexpected SDL tag evaluation error");
		}
	}
}
