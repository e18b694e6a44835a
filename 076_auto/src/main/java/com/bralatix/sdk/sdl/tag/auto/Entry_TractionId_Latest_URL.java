/*
 * Writes the URL of the getLatest result for the current entry's traction id, built from the
 * scope's current URL generator, and logs failures.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * &lt;entry-traction-id-latest-url&gt; tag.
 * This is an automatically generated class.
 */
public final class Entry_TractionId_Latest_URL extends Tag {
	public final void eval(Scope sc, PrintWriter out) throws IOException {
		try {
			// Two scope values are used here: the context goes to getLatest, and the current URL
			// generator goes to getURL.
			write_if_not_null(out,sc.getCurrentEntry().getTractionId().getLatest(sc.getContext()).getURL(sc.getCurrentUrlGenerator()));

		} catch(NullPointerException e) {
			logMissingObjectWarning(sc,e);

		} catch (RuntimeException e) {
			logWarning(sc,e,"Unexpected SDL tag evaluation error");
		}
	}

}
