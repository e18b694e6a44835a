/*
 * Writes the text form of getLatest, called with the scope's context, on the current entry's
 * traction id, and logs any runtime error.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * &lt;entry-traction-id-latest&gt; tag.
 * This is an automatically generated class.
 */
public final class Entry_TractionId_Latest extends Tag {
	public final void eval(Scope sc, PrintWriter out) throws IOException {
		try {
			// getLatest needs the scope's context, and String.valueOf turns a null result into the
			// text "null".
			write_if_not_null(out,String.valueOf(sc.getCurrentEntry().getTractionId().getLatest(sc.getContext())));

		} catch(NullPointerException e) {
			logMissingObjectWarning(sc,e);

		} catch (RuntimeException e) {
			logWarning(sc,e,"Unexpected SDL tag evaluation error");
		}
	}

}
