/*
 * Writes the URL of the current entry's updated form to the output. The URL is built with the
 * scope's current URL generator, and a warning is logged when the lookup throws.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Returns the URL of this object. 
 */
public final class Entry_EntryUpdated_URL extends Tag {
	
	// ======================================================
	// Public Methods
	// ======================================================
	
	@Override
	public final void eval(Scope scope, PrintWriter out) throws IOException {
		try {
			// The updated form here is fetched without the journal request.
			this.write_if_not_null(out, scope.getCurrentEntry().getEntryUpdated().getURL(scope.getCurrentUrlGenerator()));
		}
		catch(NullPointerException e) {
			this.logMissingObjectWarning(scope, e);
		}
		catch(RuntimeException e) {
			this.logWarning(scope, e, "Unexpected SDL tag evaluation error");
		}
	}

}
