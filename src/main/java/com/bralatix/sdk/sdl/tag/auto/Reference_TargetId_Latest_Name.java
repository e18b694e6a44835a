/*
 * Writes the name of the target id's latest object for the current reference, resolved in the
 * scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Reference_TargetId_Latest_Name extends Tag {
	public
	Reference_TargetId_Latest_Name(Configuration configuration) {
		super(configuration);
	}

	public final void eval(Scope scope, PrintWriter out) throws IOException {
		try {
			// getName already returns a String, so no String.valueOf conversion is applied before
			// writing.
			String result = scope.getCurrentReference().getTargetId().getLatest(scope.getContext()).getName();
			write_if_not_null(out, result);
		} catch (NullPointerException e) {
			logMissingObjectWarning(scope, e);
		} catch (RuntimeException e) {
			logWarning(scope, e, "Unexpected SDL tag evaluation error");
		}
	}
}
