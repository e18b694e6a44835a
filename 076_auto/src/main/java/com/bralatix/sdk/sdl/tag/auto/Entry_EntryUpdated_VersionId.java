/*
 * Writes the version ID of the current entry's updated form, fetched with the current journal
 * request, to the output as text. A warning is logged when the lookup throws.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Returns the version ID for this object
 */
public final class Entry_EntryUpdated_VersionId extends Tag {
	
	// ======================================================
	// Public Methods
	// ======================================================
	
	@Override
	public final void eval(Scope scope, PrintWriter out) throws IOException {
		try {
			// String.valueOf turns the ID into text before it is written.
			this.write_if_not_null(out, String.valueOf(scope.getCurrentEntry().getEntryUpdated(scope.getCurrentJournalRequest()).getVersionId()));
		}
		catch(NullPointerException e) {
			this.logMissingObjectWarning(scope, e);
		}
		catch(RuntimeException e) {
			this.logWarning(scope, e, "Unexpected SDL tag evaluation error");
		}
	}

}
