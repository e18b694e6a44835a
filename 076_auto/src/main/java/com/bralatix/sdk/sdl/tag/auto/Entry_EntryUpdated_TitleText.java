/*
 * Writes the plain-text title of the current entry's updated form, fetched with the current
 * journal request, to the output. Runtime errors are logged rather than thrown.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Returns a plain text string for the object's title.
 */
public final class Entry_EntryUpdated_TitleText extends Tag {
	
	// ======================================================
	// Public Methods
	// ======================================================
	
	@Override
	public final void eval(Scope scope, PrintWriter out) throws IOException {
		try {
			this.write_if_not_null(out, scope.getCurrentEntry().getEntryUpdated(scope.getCurrentJournalRequest()).getTitleText());
		}
		catch(NullPointerException e) {
			this.logMissingObjectWarning(scope, e);
		}
		catch(RuntimeException e) {
			// Any other runtime exception gets a generic message; only a NullPointerException gets
			// the missing-object warning.
			this.logWarning(scope, e, "Unexpected SDL tag evaluation error");
		}
	}

}
