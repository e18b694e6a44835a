/*
 * Writes the section id of the latest version of the current entry's traction id, and logs a
 * warning instead when the chain cannot be followed.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * &lt;entry-traction-id-latest-section-id&gt; tag.
 * This is an automatically generated class.
 */
public final class Entry_TractionId_Latest_SectionId extends Tag {
	public Entry_TractionId_Latest_SectionId(Configuration configuration) {
		super(configuration);
	}

	public final void eval(Scope sc, PrintWriter out) throws IOException {
		try {
			// The value goes straight to the writer helper without String.valueOf, so a null
			// section id reaches it as null rather than as the text "null".
			write_if_not_null(out,sc.getCurrentEntry().getTractionId().getLatest(sc.getContext()).getSectionId());

		} catch(NullPointerException e) {
			logMissingObjectWarning(sc,e);

		} catch (RuntimeException e) {
			logWarning(sc,e,"Unexpected SDL tag evaluation error");
		}
	}

}
