/*
 * Writes the permalink of the project returned by the current entry's OriginalId, built with the
 * scope's current URL generator.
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
public final class Entry_OriginalId_Project_Permalink extends Tag {
	public Entry_OriginalId_Project_Permalink(Configuration configuration) {
		super(configuration);
	}


	/* (non-Javadoc)
	 * @see com.bralatix.sdk.sdl.Tag#eval(com.bralatix.sdk.sdl.Scope, java.io.PrintWriter)
	 */
	public final void eval(Scope scope, PrintWriter out) throws IOException {
		try {
			write_if_not_null(out, scope.getCurrentEntry().getOriginalId().getProject().getPermalink(scope.getCurrentUrlGenerator()));
		} catch (NullPointerException npe) {
			// A null current entry, OriginalId or project ends here with a warning, and this tag
			// writes nothing.
			logMissingObjectWarning(scope, npe);
		} catch (RuntimeException re) {
			logWarning(scope, re, "Unexpected SDL tag evaluation error");
		}
	}
}
