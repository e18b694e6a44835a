/*
 * Writes the DOM id of the target id's latest object, resolved in the scope's context, for the
 * current reference.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Reference_TargetId_Latest_DomId extends Tag {
	public
	Reference_TargetId_Latest_DomId(Configuration configuration) {
		super(configuration);
	}

	public final void eval(Scope scope, PrintWriter out) throws IOException {
		try {
			String result = scope.getCurrentReference().getTargetId().getLatest(scope.getContext()).getDomId();
			// The getter's String is passed on without conversion, unlike the tags that wrap their
			// getter in String.valueOf.
			write_if_not_null(out, result);
		} catch (NullPointerException e) {
			logMissingObjectWarning(scope, e);
		} catch (RuntimeException e) {
			logWarning(scope, e, "Unexpected SDL tag evaluation error");
		}
	}
}
