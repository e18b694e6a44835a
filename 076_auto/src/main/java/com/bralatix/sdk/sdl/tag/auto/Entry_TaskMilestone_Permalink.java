/*
 * Writes the permalink of the current entry's task milestone, for the current journal request,
 * built with the scope's current URL generator.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * class to represent Entry's current TaskMilestone object's permalink method
 */
public final class Entry_TaskMilestone_Permalink extends Tag {
	@Override
	public final void eval(final Scope context, final PrintWriter out) throws IOException {
		try {
			// Both the journal request and the URL generator are read from the same scope at
			// evaluation time and passed along the chain.
			write_if_not_null(out, context.getCurrentEntry().getTaskMilestone(context.getCurrentJournalRequest()).getPermalink(context.getCurrentUrlGenerator()));
		} catch (NullPointerException npe) {
			logMissingObjectWarning(context, npe);
		} catch (RuntimeException re) {
			logWarning(context, re, "Unexpected SDL tag evaluation error");
		}
	}
}
