/*
 * Writes the thread position of the current entry's updated form, fetched with the current journal
 * request, as text to the output. A warning is logged when the lookup throws.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Returns the thread position of the entry
 */
public final class Entry_EntryUpdated_ThreadPosition extends Tag {
	
	// ======================================================
	// Public Methods
	// ======================================================
	
	@Override
	public final void eval(Scope scope, PrintWriter out) throws IOException {
		try {
			// String.valueOf converts the position to a string before the null-checked write.
			this.write_if_not_null(out, String.valueOf(scope.getCurrentEntry().getEntryUpdated(scope.getCurrentJournalRequest()).getThreadPosition()));
		}
		catch(NullPointerException e) {
			this.logMissingObjectWarning(scope, e);
		}
		catch(RuntimeException e) {
			this.logWarning(scope, e, "Unexpected SDL tag evaluation error");
		}
	}

}
