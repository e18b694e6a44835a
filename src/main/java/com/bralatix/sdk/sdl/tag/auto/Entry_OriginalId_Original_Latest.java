/*
 * Writes the latest value of the original linked from the current entry's OriginalId, asking the
 * original with the scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Auto generated
 */
public final class Entry_OriginalId_Original_Latest extends Tag {
	public Entry_OriginalId_Original_Latest(Configuration configuration) {
		super(configuration);
	}


	/* (non-Javadoc)
	 * @see com.bralatix.sdk.sdl.Tag#eval(com.bralatix.sdk.sdl.Scope, java.io.PrintWriter)
	 */
	public final void eval(Scope scope, PrintWriter out) throws IOException {
		try {
			// No link is null-checked, so a missing entry, OriginalId or original surfaces as a
			// NullPointerException for the first handler. An IOException is not caught here and
			// leaves through the throws clause.
			write_if_not_null(out, String.valueOf(scope.getCurrentEntry().getOriginalId().getOriginal().getLatest(scope.getContext())));
		} catch (NullPointerException npe) {
			logMissingObjectWarning(scope, npe);
		} catch (RuntimeException re) {
			logWarning(scope, re, "Unexpected SDL tag evaluation error");
		}
	}
}
