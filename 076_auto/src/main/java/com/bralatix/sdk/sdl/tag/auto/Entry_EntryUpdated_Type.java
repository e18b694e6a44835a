/*
 * Writes the type of the current entry's updated form as text to the output, and logs a warning
 * when the lookup throws.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Returns type id for the entry object.
 */
public final class Entry_EntryUpdated_Type extends Tag {
	
	// ======================================================
	// Public Methods
	// ======================================================
	
	@Override
	public final void eval(Scope scope, PrintWriter out) throws IOException {
		try {
			// Unlike most tags here, getEntryUpdated is called with no journal request argument
			// from the scope.
			this.write_if_not_null(out, String.valueOf(scope.getCurrentEntry().getEntryUpdated().getType()));
		}
		catch(NullPointerException e) {
			this.logMissingObjectWarning(scope, e);
		}
		catch(RuntimeException e) {
			this.logWarning(scope, e, "Unexpected SDL tag evaluation error");
		}
	}

}
