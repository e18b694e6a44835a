/*
 * Writes the current entry's traction id value as text to the output, and writes nothing but logs
 * a warning when the entry or id cannot be reached.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * &lt;entry-traction-id-id&gt; tag.
 * This is an automatically generated class.
 */
public final class Entry_TractionId_Id extends Tag {
	public Entry_TractionId_Id(Configuration configuration) {
		super(configuration);
	}

	public final void eval(Scope sc, PrintWriter out) throws IOException {
		try {
			// String.valueOf renders a null object as the text "null" rather than passing null on.
			write_if_not_null(out,String.valueOf(sc.getCurrentEntry().getTractionId().getId()));

		} catch(NullPointerException e) {
			logMissingObjectWarning(sc,e);

		} catch (RuntimeException e) {
			logWarning(sc,e,"Unexpected SDL tag evaluation error");
		}
	}

}
