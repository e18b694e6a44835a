/*
 * Writes the age of the current entry's milestone goal for the current journal request; the age is
 * computed with the scope's context and rendered by String.valueOf.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/** Tag to get the age for milestone entry goal. */
public final class Entry_MilestoneGoal_Age extends Tag {
	@Override
	public final void eval(final Scope scope, final PrintWriter output) throws IOException {
		try {
			final String value = String.valueOf(scope.getCurrentEntry().getMilestoneGoal(scope.getCurrentJournalRequest())
					.getAge(scope.getContext()));
			write_if_not_null(output, value);
		} catch (NullPointerException ex) {
			logMissingObjectWarning(scope, ex);
		} catch (RuntimeException ex) {
			// Any other runtime failure is logged with a generic message rather than propagated,
			// so eval still returns normally.
			logWarning(scope, ex, "Unexpected SDL tag evaluation error");
		}
	}
}
