/*
 * Writes the custom entry type string of the current entry's milestone goal for the current
 * journal request, passing it straight to write_if_not_null without conversion.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/** Tag to get the custom entry type for milestone entry goal. */
public final class Entry_MilestoneGoal_CustomEntryType extends Tag {
	@Override
	public final void eval(final Scope scope, final PrintWriter output) throws IOException {
		try {
			final String value = scope.getCurrentEntry().getMilestoneGoal(scope.getCurrentJournalRequest())
					.getCustomEntryType();
			write_if_not_null(output, value);
		} catch (NullPointerException ex) {
			// Logs a missing-object warning when the entry or goal is null.
			logMissingObjectWarning(scope, ex);
		} catch (RuntimeException ex) {
			logWarning(scope, ex, "Unexpected SDL tag evaluation error");
		}
	}
}
