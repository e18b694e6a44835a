/*
 * Writes the name of the current activity's operation, read through the scope variable
 * "current.Activity", and logs rather than throws if that chain breaks.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.live.Activity;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Activity_Operation_Name extends Tag {
	public final void eval(Scope scope, PrintWriter out) throws IOException {
		try {
			write_if_not_null(out, (((Activity)scope.getVariable("current.Activity", Activity.class)).getOperation()).getName());
		} catch (NullPointerException e) {
			logMissingObjectWarning(scope, e);
		} catch (RuntimeException e) {
			// Any other runtime failure from the lookup or the getters is logged as unexpected,
			// and eval then returns normally.
			logWarning(scope, e, "Unexpected SDL tag evaluation error");
		}
	}
}
