/*
 * Writes the display name of the current activity's operation, logging a warning instead of
 * throwing when the activity or its operation is missing.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.live.Activity;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Activity_Operation_DisplayName extends Tag {
	public final void eval(Scope scope, PrintWriter out) throws IOException {
		try {
			write_if_not_null(out, (((Activity)scope.getVariable("current.Activity", Activity.class)).getOperation()).getDisplayName());
		} catch (NullPointerException e) {
			// A null activity from the scope or a null operation ends up here, and nothing is
			// written for this tag.
			logMissingObjectWarning(scope, e);
		} catch (RuntimeException e) {
			logWarning(scope, e, "Unexpected SDL tag evaluation error");
		}
	}
}
