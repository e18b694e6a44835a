/*
 * Writes the preferred email of the current journal request's user, looked up with the scope's
 * context, through write_if_not_null. Nulls and other runtime errors in the chain are logged
 * rather than thrown.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class CJournalRequest_User_PreferredEmail extends Tag {
	public final void eval(Scope scope, PrintWriter out) throws IOException {
		try {
			this.write_if_not_null(out, scope.getCurrentJournalRequest().getUser().getPreferredEmail(scope.getContext()));
		}
		catch(NullPointerException e) {
			logMissingObjectWarning(scope, e);
		}
		catch(RuntimeException e) {
			logWarning(scope, e, "Unexpected SDL tag evaluation error");
		}
	}
}
