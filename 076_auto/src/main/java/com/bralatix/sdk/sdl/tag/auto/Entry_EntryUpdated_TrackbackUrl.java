/*
 * Writes the TrackBack URL of the current entry's updated form to the output. The entry is fetched
 * with the current journal request, and the URL is built with the scope's current URL generator.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Returns the TrackBack URL associated with the object
 */
public final class Entry_EntryUpdated_TrackbackUrl extends Tag {
	
	// ======================================================
	// Public Methods
	// ======================================================
	
	@Override
	public final void eval(Scope scope, PrintWriter out) throws IOException {
		try {
			this.write_if_not_null(out, scope.getCurrentEntry().getEntryUpdated(scope.getCurrentJournalRequest()).getTrackbackUrl(scope.getCurrentUrlGenerator()));
		}
		catch(NullPointerException e) {
			// Logs instead of writing when the chain throws NullPointerException.
			this.logMissingObjectWarning(scope, e);
		}
		catch(RuntimeException e) {
			this.logWarning(scope, e, "Unexpected SDL tag evaluation error");
		}
	}

}
