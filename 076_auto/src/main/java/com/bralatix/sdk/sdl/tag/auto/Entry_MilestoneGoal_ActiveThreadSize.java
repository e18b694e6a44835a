/*
 * Writes the active thread size of the milestone goal that the current entry gives for the scope's
 * current journal request, converted to text with String.valueOf.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/** Tag to get active thread size for milestone entry goal. */
public final class Entry_MilestoneGoal_ActiveThreadSize extends Tag {
	@Override
	public final void eval(final Scope scope, final PrintWriter output) throws IOException {
		try {
			final String value = String.valueOf(scope.getCurrentEntry()
					.getMilestoneGoal(scope.getCurrentJournalRequest()).getActiveThreadSize());
			write_if_not_null(output, value);
		} catch (NullPointerException ex) {
			// Reached when the entry or its goal is null; nothing is written.
			logMissingObjectWarning(scope, ex);
		} catch (RuntimeException ex) {
			logWarning(scope, ex, "Unexpected SDL tag evaluation error");
		}
	}
}
