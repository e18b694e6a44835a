/*
 * Writes the permalink of the project behind the current item's traction id, built with the
 * scope's current URL generator; runtime failures are logged, not thrown.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Item_TractionId_Project_Permalink extends Tag {
	public final void eval(final Scope scope, final PrintWriter out) throws IOException {	
		try {
			write_if_not_null(out, scope.getCurrentItem().getTractionId().getProject().getPermalink(scope.getCurrentUrlGenerator()));
		} catch (NullPointerException e) {
			logMissingObjectWarning(scope, e);
		} catch (RuntimeException e) {
			logWarning(scope, e, "Unexpected SDL tag evaluation error");
		}
	}
}
