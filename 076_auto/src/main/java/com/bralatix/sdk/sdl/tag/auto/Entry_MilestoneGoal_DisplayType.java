/*
 * Writes the display type string of the current entry's milestone goal for the current journal
 * request, with no conversion before write_if_not_null.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/** Tag to get the display type for milestone entry goal. */
public final class Entry_MilestoneGoal_DisplayType extends Tag {
	@Override
	public final void eval(final Scope scope, final PrintWriter output) throws IOException {
		try {
			final String value = scope.getCurrentEntry().getMilestoneGoal(scope.getCurrentJournalRequest())
					.getDisplayType();
			write_if_not_null(output, value);
		} catch (NullPointerException ex) {
			logMissingObjectWarning(scope, ex);
		} catch (RuntimeException ex) {
			// Any other runtime error is logged with a generic message instead of escaping eval.
			logWarning(scope, ex, "Unexpected SDL tag evaluation error");
		}
	}
}
