/*
 * Asks the current entry's traction id for its latest version, asks that version for its own
 * latest, and writes the result as text, logging any failure.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * &lt;entry-traction-id-latest-latest&gt; tag.
 * This is an automatically generated class.
 */
public final class Entry_TractionId_Latest_Latest extends Tag {
	public Entry_TractionId_Latest_Latest(Configuration configuration) {
		super(configuration);
	}

	public final void eval(Scope sc, PrintWriter out) throws IOException {
		try {
			// String.valueOf uses the object's toString, or gives "null" for a null reference.
			write_if_not_null(out,String.valueOf(sc.getCurrentEntry().getTractionId().getLatest(sc.getContext()).getLatest(sc.getContext())));

		} catch(NullPointerException e) {
			logMissingObjectWarning(sc,e);

		} catch (RuntimeException e) {
			logWarning(sc,e,"Unexpected SDL tag evaluation error");
		}
	}

}
