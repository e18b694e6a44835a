/*
 * Writes the document display id of the current entry's task milestone, for the current journal
 * request, to the output writer.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * class to represent Entry's current TaskMilestone object's document_display_id method
 */
public final class Entry_TaskMilestone_DocumentDisplayId extends Tag {
	@Override
	public final void eval(final Scope context, final PrintWriter out) throws IOException {
		try {
			write_if_not_null(out, context.getCurrentEntry().getTaskMilestone(context.getCurrentJournalRequest()).getDocumentDisplayId());
		} catch (NullPointerException npe) {
			logMissingObjectWarning(context, npe);
		} catch (RuntimeException re) {
			// Other runtime errors are logged and swallowed, so eval returns normally instead of
			// throwing to its caller.
			logWarning(context, re, "Unexpected SDL tag evaluation error");
		}
	}
}
