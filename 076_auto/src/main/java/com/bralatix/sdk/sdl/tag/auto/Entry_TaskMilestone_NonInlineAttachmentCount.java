/*
 * Writes the non-inline attachment count of the current entry's task milestone, for the current
 * journal request, as text to the output writer.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * class to represent Entry's current TaskMilestone object's non_inline_attachment_count method
 */
public final class Entry_TaskMilestone_NonInlineAttachmentCount extends Tag {
	@Override
	public final void eval(final Scope context, final PrintWriter out) throws IOException {
		try {
			// String.valueOf converts the count to text, so a count of 0 is written as "0" rather
			// than left empty.
			write_if_not_null(out, String.valueOf(context.getCurrentEntry().getTaskMilestone(context.getCurrentJournalRequest()).getNonInlineAttachmentCount()));
		} catch (NullPointerException npe) {
			logMissingObjectWarning(context, npe);
		} catch (RuntimeException re) {
			logWarning(context, re, "Unexpected SDL tag evaluation error");
		}
	}
}
