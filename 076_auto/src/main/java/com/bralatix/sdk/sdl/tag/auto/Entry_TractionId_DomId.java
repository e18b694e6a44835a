/*
 * Writes the DOM id of the current entry's traction id to the output, and logs null links and
 * other runtime errors.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * &lt;entry-traction-id-dom-id&gt; tag.
 * This is an automatically generated class.
 */
public final class Entry_TractionId_DomId extends Tag {
	public final void eval(Scope sc, PrintWriter out) throws IOException {
		try {
			// The DOM id is passed without String.valueOf, so a null value reaches
			// write_if_not_null unchanged.
			write_if_not_null(out,sc.getCurrentEntry().getTractionId().getDomId());

		} catch(NullPointerException e) {
			logMissingObjectWarning(sc,e);

		} catch (RuntimeException e) {
			logWarning(sc,e,"Unexpected SDL tag evaluation error");
		}
	}

}
