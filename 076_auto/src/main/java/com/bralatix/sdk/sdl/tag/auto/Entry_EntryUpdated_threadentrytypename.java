/*
 * Writes the thread entry type name of the current entry's updated form, fetched with the current
 * journal request, to the output. Runtime exceptions are logged instead of thrown.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Returns the thread entry type name for this entry.
 */
public final class Entry_EntryUpdated_threadentrytypename extends Tag {
	
	// ======================================================
	// Public Methods
	// ======================================================
	
	@Override
	public final void eval(Scope scope, PrintWriter out) throws IOException {
		try {
			this.write_if_not_null(out, scope.getCurrentEntry().getEntryUpdated(scope.getCurrentJournalRequest()).getThreadEntryTypeName());
		}
		catch(NullPointerException e) {
			// Reached when the chain throws NullPointerException, for example when there is no
			// current entry.
			this.logMissingObjectWarning(scope, e);
		}
		catch(RuntimeException e) {
			this.logWarning(scope, e, "Unexpected SDL tag evaluation error");
		}
	}

}
