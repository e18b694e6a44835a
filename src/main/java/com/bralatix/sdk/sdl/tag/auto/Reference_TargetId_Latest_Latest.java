/*
 * Writes the text form of the latest object of the latest object, applying getLatest twice
 * starting from the current reference's target id.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Reference_TargetId_Latest_Latest extends Tag {
	public
	Reference_TargetId_Latest_Latest(Configuration configuration) {
		super(configuration);
	}

	public final void eval(Scope scope, PrintWriter out) throws IOException {
		try {
			// Each getLatest call gets the scope's context; a null from the first step throws and
			// is logged as a missing object.
			String result = String.valueOf(scope.getCurrentReference().getTargetId().getLatest(scope.getContext())
					.getLatest(scope.getContext()));
			write_if_not_null(out, result);
		} catch (NullPointerException e) {
			logMissingObjectWarning(scope, e);
		} catch (RuntimeException e) {
			logWarning(scope, e, "Unexpected SDL tag evaluation error");
		}
	}
}
