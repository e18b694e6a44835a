/*
 * Writes the title of the current entry's updated form, fetched with the current journal request,
 * to the output. A runtime exception is logged rather than thrown.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Returns the title of the object
 */
public final class Entry_EntryUpdated_Title extends Tag {
	
	// ======================================================
	// Public Methods
	// ======================================================
	
	@Override
	public final void eval(Scope scope, PrintWriter out) throws IOException {
		// An IOException is not caught here and leaves through the throws clause.
		try {
			this.write_if_not_null(out, scope.getCurrentEntry().getEntryUpdated(scope.getCurrentJournalRequest()).getTitle());
		}
		catch(NullPointerException e) {
			this.logMissingObjectWarning(scope, e);
		}
		catch(RuntimeException e) {
			this.logWarning(scope, e, "Unexpected SDL tag evaluation error");
		}
	}

}
