/*
 * Writes the name reached through the current entry, its label name and traction id to the output,
 * and logs a warning instead of throwing if any step of that lookup fails.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Entry_LabelName_TractionId_Name extends Tag {
	public Entry_LabelName_TractionId_Name(Configuration configuration) {
		super(configuration);
	}


	@Override
	public final void eval(Scope scope, PrintWriter out) throws IOException {
		try {
			// An IOException from writing is a checked exception, not a RuntimeException, so
			// neither catch below handles it and it reaches the caller.
			write_if_not_null(out, scope.getCurrentEntry().getLabelName().getTractionId().getName());
		} catch (NullPointerException e) {
			logMissingObjectWarning(scope, e);
		} catch (RuntimeException e) {
			logWarning(scope, e, "Unexpected SDL tag evaluation error");
		}
	}

}
