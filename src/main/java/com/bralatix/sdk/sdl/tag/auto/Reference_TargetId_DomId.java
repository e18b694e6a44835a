/*
 * Writes the current reference's target-id DOM id to the output; a failed lookup is logged as a
 * warning and writes nothing.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Reference_TargetId_DomId extends Tag {
	public
	Reference_TargetId_DomId(Configuration configuration) {
		super(configuration);
	}

	public final void eval(Scope scope, PrintWriter out) throws IOException {
		try {
			String result = scope.getCurrentReference().getTargetId().getDomId();
			write_if_not_null(out, result);
		} catch (NullPointerException e) {
			// Catches any NullPointerException in the try, including one thrown inside a getter,
			// before the broader RuntimeException handler sees it.
			logMissingObjectWarning(scope, e);
		} catch (RuntimeException e) {
			logWarning(scope, e, "Unexpected SDL tag evaluation error");
		}
	}
}
