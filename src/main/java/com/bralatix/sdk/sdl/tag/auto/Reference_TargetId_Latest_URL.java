/*
 * Writes the URL of the target id's latest object, built with the scope's current URL generator.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Reference_TargetId_Latest_URL extends Tag {
	public
	Reference_TargetId_Latest_URL(Configuration configuration) {
		super(configuration);
	}

	public final void eval(Scope scope, PrintWriter out) throws IOException {
		try {
			// getURL receives the scope's URL generator, while only the getLatest step uses the
			// context.
			String result = scope.getCurrentReference().getTargetId().getLatest(scope.getContext())
					.getURL(scope.getCurrentUrlGenerator());
			write_if_not_null(out, result);
		}
		catch (NullPointerException e) {
			logMissingObjectWarning(scope, e);
		}
		catch (RuntimeException e) {
			logWarning(scope, e, "Unexpected SDL tag evaluation error");
		}
	}
}
