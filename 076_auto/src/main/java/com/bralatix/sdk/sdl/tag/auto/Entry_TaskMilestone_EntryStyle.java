/*
 * Writes the entry style of the current entry's task milestone, for the current journal request,
 * to the output writer.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * class to represent Entry's current TaskMilestone object's entry_style method
 */
public final class Entry_TaskMilestone_EntryStyle extends Tag {
	@Override
	public final void eval(final Scope context, final PrintWriter out) throws IOException {
		try {
			write_if_not_null(out, context.getCurrentEntry().getTaskMilestone(context.getCurrentJournalRequest()).getEntryStyle());
		} catch (NullPointerException npe) {
			// A null entry or milestone in the chain is logged as a missing object, and no style
			// is written.
			logMissingObjectWarning(context, npe);
		} catch (RuntimeException re) {
			logWarning(context, re, "Unexpected SDL tag evaluation error");
		}
	}
}
