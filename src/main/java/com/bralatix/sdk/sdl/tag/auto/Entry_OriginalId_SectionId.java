/*
 * Writes the section id held by the current entry's OriginalId itself, handing the getter's result
 * on without conversion.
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
public final class Entry_OriginalId_SectionId extends Tag {
	public Entry_OriginalId_SectionId(Configuration configuration) {
		super(configuration);
	}


	/* (non-Javadoc)
	 * @see com.bralatix.sdk.sdl.Tag#eval(com.bralatix.sdk.sdl.Scope, java.io.PrintWriter)
	 */
	public final void eval(Scope scope, PrintWriter out) throws IOException {
		try {
			// Only two links are dereferenced here: the current entry and its OriginalId. A null
			// in either is what reaches the missing-object warning.
			write_if_not_null(out, scope.getCurrentEntry().getOriginalId().getSectionId());
		} catch (NullPointerException npe) {
			logMissingObjectWarning(scope, npe);
		} catch (RuntimeException re) {
			logWarning(scope, re, "Unexpected SDL tag evaluation error");
		}
	}
}
