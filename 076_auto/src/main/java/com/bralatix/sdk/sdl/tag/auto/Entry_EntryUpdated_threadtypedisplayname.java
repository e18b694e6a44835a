/*
 * Writes the display name of the thread entry type of the current entry's updated form, fetched
 * with the current journal request, to the output. A warning is logged when the lookup throws.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Returns the display name of the thread entry type for this entry.
 */
public final class Entry_EntryUpdated_threadtypedisplayname extends Tag {
	
	// ======================================================
	// Public Methods
	// ======================================================
	
	@Override
	public final void eval(Scope scope, PrintWriter out) throws IOException {
		try {
			// An IOException is not caught here and leaves through the throws clause.
			this.write_if_not_null(out, scope.getCurrentEntry().getEntryUpdated(scope.getCurrentJournalRequest()).getThreadEntryTypeDisplayName());
		}
		catch(NullPointerException e) {
			this.logMissingObjectWarning(scope, e);
		}
		catch(RuntimeException e) {
			this.logWarning(scope, e, "Unexpected SDL tag evaluation error");
		}
	}

}
