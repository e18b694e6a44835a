/*
 * Writes the permalink of the current journal request's user, built with the scope's current URL
 * generator, through write_if_not_null. Runtime errors, nulls included, are logged instead of
 * thrown, and an IOException propagates.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class CJournalRequest_User_Permalink extends Tag {
	public final void eval(Scope scope, PrintWriter out) throws IOException {
		try {
			this.write_if_not_null(out, scope.getCurrentJournalRequest().getUser().getPermalink(scope.getCurrentUrlGenerator()));
		}
		catch(NullPointerException e) {
			logMissingObjectWarning(scope, e);
		}
		catch(RuntimeException e) {
			logWarning(scope, e, "Unexpected SDL tag evaluation error");
		}
	}
}
