/*
 * Writes the display type of the current entry's task milestone, for the current journal request,
 * to the output writer.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * class to represent Entry's current TaskMilestone object's display_type method
 */
public final class Entry_TaskMilestone_DisplayType extends Tag {
	@Override
	public final void eval(final Scope context, final PrintWriter out) throws IOException {
		try {
			write_if_not_null(out, context.getCurrentEntry().getTaskMilestone(context.getCurrentJournalRequest()).getDisplayType());
		} catch (NullPointerException npe) {
			// A null entry or milestone ends up here, gets logged as a missing object, and the tag
			// writes nothing.
			logMissingObjectWarning(context, npe);
		} catch (RuntimeException re) {
			logWarning(context, re, "Unexpected SDL tag evaluation error");
		}
	}
}
