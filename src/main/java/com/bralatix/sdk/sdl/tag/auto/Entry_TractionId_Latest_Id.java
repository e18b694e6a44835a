/*
 * Writes as text the id of the latest version of the current entry's traction id, and logs a
 * warning and writes nothing if the lookup fails.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * &lt;entry-traction-id-latest-id&gt; tag.
 * This is an automatically generated class.
 */
public final class Entry_TractionId_Latest_Id extends Tag {
	public Entry_TractionId_Latest_Id(Configuration configuration) {
		super(configuration);
	}

	public final void eval(Scope sc, PrintWriter out) throws IOException {
		try {
			// String.valueOf turns a null object into the text "null".
			write_if_not_null(out,String.valueOf(sc.getCurrentEntry().getTractionId().getLatest(sc.getContext()).getId()));

		} catch(NullPointerException e) {
			logMissingObjectWarning(sc,e);

		} catch (RuntimeException e) {
			logWarning(sc,e,"Unexpected SDL tag evaluation error");
		}
	}

}
