/*
 * Writes the entry type name of the current entry's task milestone, for the current journal
 * request, to the output writer.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * class to represent Entry's current TaskMilestone object's entry_type_name method
 */
public final class Entry_TaskMilestone_EntryTypeName extends Tag {
	@Override
	public final void eval(final Scope context, final PrintWriter out) throws IOException {
		try {
			write_if_not_null(out, context.getCurrentEntry().getTaskMilestone(context.getCurrentJournalRequest()).getEntryTypeName());
		} catch (NullPointerException npe) {
			logMissingObjectWarning(context, npe);
		} catch (RuntimeException re) {
			// Any other runtime failure is logged with a generic message, and the tag writes
			// nothing instead of throwing.
			logWarning(context, re, "Unexpected SDL tag evaluation error");
		}
	}
}
