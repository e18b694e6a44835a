/*
 * Writes the HTML-ready title text of the current entry's updated form, fetched with the current
 * journal request, to the output. Any runtime exception is logged as a warning instead of being
 * rethrown.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Returns a html-friendly text string for the object's title.
 */
public final class Entry_EntryUpdated_TitleHtmlText extends Tag {
	
	// ======================================================
	// Public Methods
	// ======================================================
	
	@Override
	public final void eval(Scope scope, PrintWriter out) throws IOException {
		try {
			this.write_if_not_null(out, scope.getCurrentEntry().getEntryUpdated(scope.getCurrentJournalRequest()).getTitleHtmlText());
		}
		catch(NullPointerException e) {
			// A null along the chain, such as no current entry, ends up in this catch.
			this.logMissingObjectWarning(scope, e);
		}
		catch(RuntimeException e) {
			this.logWarning(scope, e, "Unexpected SDL tag evaluation error");
		}
	}

}
