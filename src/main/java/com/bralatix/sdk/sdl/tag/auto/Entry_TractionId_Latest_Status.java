/*
 * Writes as text the status of the latest version of the current entry's traction id, looked up
 * with the scope's context; lookup failures are logged and produce no output.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * &lt;entry-traction-id-latest-status&gt; tag.
 * This is an automatically generated class.
 */
public final class Entry_TractionId_Latest_Status extends Tag {
	public Entry_TractionId_Latest_Status(Configuration configuration) {
		super(configuration);
	}

	public final void eval(Scope sc, PrintWriter out) throws IOException {
		try {
			// Unlike the id and type, the status lookup takes the context as an argument.
			write_if_not_null(out,String.valueOf(sc.getCurrentEntry().getTractionId().getLatest(sc.getContext()).getStatus(sc.getContext())));

		} catch(NullPointerException e) {
			logMissingObjectWarning(sc,e);

		} catch (RuntimeException e) {
			logWarning(sc,e,"Unexpected SDL tag evaluation error");
		}
	}

}
