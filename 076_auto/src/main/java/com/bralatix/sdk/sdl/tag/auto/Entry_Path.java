/*
 * Writes the current entry's path to the output, using a single getter on the entry and no
 * conversion.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Auto generated
 */
public final class Entry_Path extends Tag {

	/* (non-Javadoc)
	 * @see com.bralatix.sdk.sdl.Tag#eval(com.bralatix.sdk.sdl.Scope, java.io.PrintWriter)
	 */
	public final void eval(Scope scope, PrintWriter out) throws IOException {
		try {
			write_if_not_null(out, scope.getCurrentEntry().getPath());
		} catch (NullPointerException npe) {
			// A null current entry throws here and is logged as a missing object. Nothing is
			// written.
			logMissingObjectWarning(scope, npe);
		} catch (RuntimeException re) {
			logWarning(scope, re, "Unexpected SDL tag evaluation error");
		}
	}
}
