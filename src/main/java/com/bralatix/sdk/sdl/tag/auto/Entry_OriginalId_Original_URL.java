/*
 * Writes the URL of the original reached through the current entry's OriginalId. The URL is built
 * with the URL generator the scope currently holds.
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
public final class Entry_OriginalId_Original_URL extends Tag {
	public Entry_OriginalId_Original_URL(Configuration configuration) {
		super(configuration);
	}


	/* (non-Javadoc)
	 * @see com.bralatix.sdk.sdl.Tag#eval(com.bralatix.sdk.sdl.Scope, java.io.PrintWriter)
	 */
	public final void eval(Scope scope, PrintWriter out) throws IOException {
		try {
			// The URL generator is passed on unchanged. Any NullPointerException that getURL
			// throws is logged exactly like a missing entry.
			write_if_not_null(out, scope.getCurrentEntry().getOriginalId().getOriginal().getURL(scope.getCurrentUrlGenerator()));
		} catch (NullPointerException npe) {
			logMissingObjectWarning(scope, npe);
		} catch (RuntimeException re) {
			logWarning(scope, re, "Unexpected SDL tag evaluation error");
		}
	}
}
