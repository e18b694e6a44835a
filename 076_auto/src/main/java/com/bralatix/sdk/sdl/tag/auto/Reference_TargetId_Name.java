/*
 * Prints the name of the current reference's target id, read directly without passing the scope's
 * context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Reference_TargetId_Name extends Tag {
	public
	Reference_TargetId_Name() {
	}

	public final void eval(Scope scope, PrintWriter out) throws IOException {
		try {
			String result = scope.getCurrentReference().getTargetId().getName();
			write_if_not_null(out, result);
		} catch (NullPointerException e) {
			// A null reference or target id is logged as a missing object and nothing is printed.
			logMissingObjectWarning(scope, e);
		} catch (RuntimeException e) {
			logWarning(scope, e, "Unexpected SDL tag evaluation error");
		}
	}
}
