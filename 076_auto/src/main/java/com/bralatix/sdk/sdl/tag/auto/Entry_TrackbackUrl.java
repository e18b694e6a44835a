/*
 * Writes the current entry's trackback URL, built with the scope's current URL generator, to the
 * page output, and logs runtime failures instead of throwing them.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * &lt;entry-trackback-url&gt; tag.
 * This is an automatically generated class.
 */
public final class Entry_TrackbackUrl extends Tag {
	public final void eval(Scope sc, PrintWriter out) throws IOException {
		try {
			write_if_not_null(out,sc.getCurrentEntry().getTrackbackUrl(sc.getCurrentUrlGenerator()));

		} catch(NullPointerException e) {
			logMissingObjectWarning(sc,e);

		} catch (RuntimeException e) {
			// The NullPointerException catch must sit above this one because it is a
			// RuntimeException subtype, and the reverse order would not compile.
			logWarning(sc,e,"Unexpected SDL tag evaluation error");
		}
	}

}
