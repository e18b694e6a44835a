/*
 * Writes the inline image count of the current entry's task milestone, for the current journal
 * request, as text to the output writer.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * class to represent Entry's current TaskMilestone object's inline_image_count method
 */
public final class Entry_TaskMilestone_InlineImageCount extends Tag {
	@Override
	public final void eval(final Scope context, final PrintWriter out) throws IOException {
		try {
			// String.valueOf turns the count into text, so a count of 3 is written as "3".
			write_if_not_null(out, String.valueOf(context.getCurrentEntry().getTaskMilestone(context.getCurrentJournalRequest()).getInlineImageCount()));
		} catch (NullPointerException npe) {
			logMissingObjectWarning(context, npe);
		} catch (RuntimeException re) {
			logWarning(context, re, "Unexpected SDL tag evaluation error");
		}
	}
}
