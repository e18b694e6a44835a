/*
 * Writes the text form of the latest object reached from the current reference's target id,
 * resolved in the scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Reference_TargetId_Latest extends Tag {
	public
	Reference_TargetId_Latest(Configuration configuration) {
		super(configuration);
	}

	public final void eval(Scope scope, PrintWriter out) throws IOException {
		try {
			// String.valueOf accepts whatever type getLatest returns, so the tag prints that
			// object's text form.
			String result = String.valueOf(scope.getCurrentReference().getTargetId().getLatest(scope.getContext()));
			write_if_not_null(out, result);
		} catch (NullPointerException e) {
			logMissingObjectWarning(scope, e);
		} catch (RuntimeException e) {
			logWarning(scope, e, "Unexpected SDL tag evaluation error");
		}
	}
}
