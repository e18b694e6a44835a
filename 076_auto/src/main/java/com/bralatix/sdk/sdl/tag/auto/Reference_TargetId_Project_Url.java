/*
 * Prints the URL of the target id's project, built with the scope's current URL generator, when it
 * is not null.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

public final class Reference_TargetId_Project_Url extends Tag {

	public final void eval(Scope scope, java.io.PrintWriter out)
		throws java.io.IOException {
		try {
			write_if_not_null(out,
				scope.getCurrentReference().getTargetId().
					getProject().getUrl(scope.getCurrentUrlGenerator()));
		}
		catch(NullPointerException e) {
			logMissingObjectWarning(scope, e);
		}
		catch(RuntimeException e) {
			// Unexpected runtime errors are logged and not rethrown to the caller.
			logWarning(scope, e,		"Unexpected SDL tag evaluation error");
		}
	}
}
