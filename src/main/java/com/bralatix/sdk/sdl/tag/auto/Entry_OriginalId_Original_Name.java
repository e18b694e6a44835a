/*
 * Writes the name of the original reached through the current entry's OriginalId, passing the
 * getter's result on directly instead of through String.valueOf.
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
public final class Entry_OriginalId_Original_Name extends Tag {
	public Entry_OriginalId_Original_Name(Configuration configuration) {
		super(configuration);
	}


	/* (non-Javadoc)
	 * @see com.bralatix.sdk.sdl.Tag#eval(com.bralatix.sdk.sdl.Scope, java.io.PrintWriter)
	 */
	public final void eval(Scope scope, PrintWriter out) throws IOException {
		try {
			write_if_not_null(out, scope.getCurrentEntry().getOriginalId().getOriginal().getName());
		} catch (NullPointerException npe) {
			// Reached when the scope has no current entry or any link of the chain is null.
			// Nothing is written and the method returns normally.
			logMissingObjectWarning(scope, npe);
		} catch (RuntimeException re) {
			logWarning(scope, re, "Unexpected SDL tag evaluation error");
		}
	}
}
