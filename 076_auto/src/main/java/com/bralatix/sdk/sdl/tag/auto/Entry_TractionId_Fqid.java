/*
 * Writes the fqid of the current entry's traction id to the output as text, and catches and logs
 * runtime failures.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * &lt;entry-traction-id-fqid&gt; tag.
 * This is an automatically generated class.
 */
public final class Entry_TractionId_Fqid extends Tag {
	public final void eval(Scope sc, PrintWriter out) throws IOException {
		try {
			// If getTractionId returns null, the getFqid call throws before this tag writes
			// anything, and the first catch handles it.
			write_if_not_null(out,String.valueOf(sc.getCurrentEntry().getTractionId().getFqid()));

		} catch(NullPointerException e) {
			logMissingObjectWarning(sc,e);

		} catch (RuntimeException e) {
			logWarning(sc,e,"Unexpected SDL tag evaluation error");
		}
	}

}
