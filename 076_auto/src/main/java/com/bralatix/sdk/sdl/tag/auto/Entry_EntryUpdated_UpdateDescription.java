/*
 * Writes the update description of the current entry's updated form, fetched with the current
 * journal request, to the output. When the lookup fails, a warning is logged rather than an
 * exception thrown.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Returns the update description of the entry updated
 */
public final class Entry_EntryUpdated_UpdateDescription extends Tag {
	
	// ======================================================
	// Public Methods
	// ======================================================
	
	@Override
	public final void eval(Scope scope, PrintWriter out) throws IOException {
		try {
			this.write_if_not_null(out, scope.getCurrentEntry().getEntryUpdated(scope.getCurrentJournalRequest()).getUpdateDescription());
		}
		catch(NullPointerException e) {
			// A NullPointerException from the chain gets the missing-object warning.
			this.logMissingObjectWarning(scope, e);
		}
		catch(RuntimeException e) {
			this.logWarning(scope, e, "Unexpected SDL tag evaluation error");
		}
	}

}
