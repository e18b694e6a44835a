/*
 * Writes the status display name of the current entry's updated form to the output. The updated
 * form is fetched with the current journal request. If any step of the chain throws, a warning is
 * logged instead.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Returns the status display name associated with the entry
 */
public final class Entry_EntryUpdated_StatusDisplayName extends Tag {
	
	// ======================================================
	// Public Methods
	// ======================================================
	
	@Override
	public final void eval(Scope scope, PrintWriter out) throws IOException {
		try {
			this.write_if_not_null(out, scope.getCurrentEntry().getEntryUpdated(scope.getCurrentJournalRequest()).getStatusDisplayName());
		}
		catch(NullPointerException e) {
			// A NullPointerException from any call in the chain lands here, and the tag writes no
			// value.
			this.logMissingObjectWarning(scope, e);
		}
		catch(RuntimeException e) {
			this.logWarning(scope, e, "Unexpected SDL tag evaluation error");
		}
	}

}
