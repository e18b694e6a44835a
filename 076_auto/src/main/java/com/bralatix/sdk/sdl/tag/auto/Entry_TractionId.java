/*
 * Writes the current entry's traction id to the output as text, and logs any null link or other
 * runtime error instead of failing.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * &lt;entry-traction-id&gt; tag.
 * This is an automatically generated class.
 */
public final class Entry_TractionId extends Tag {
	public final void eval(Scope sc, PrintWriter out) throws IOException {
		try {
			// String.valueOf turns a null traction id object into the text "null" rather than
			// passing null along.
			write_if_not_null(out,String.valueOf(sc.getCurrentEntry().getTractionId()));

		} catch(NullPointerException e) {
			logMissingObjectWarning(sc,e);

		} catch (RuntimeException e) {
			logWarning(sc,e,"Unexpected SDL tag evaluation error");
		}
	}

}
