/*
 * Prints the id of the current reference's target id's project, converted to text.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

public final class Reference_TargetId_Project_Id extends Tag {

	public final void eval(Scope scope, java.io.PrintWriter out)
		throws java.io.IOException {
		try {
			// String.valueOf converts the id before write_if_not_null checks for null, so the
			// check sees the text form.
			write_if_not_null(out,
				String.valueOf(scope.getCurrentReference().getTargetId().
					getProject().getId()));
		}
		catch(NullPointerException e) {
			logMissingObjectWarning(scope, e);
		}
		catch(RuntimeException e) {
			logWarning(scope, e,		"Unexpected SDL tag evaluation error");
		}
	}
}
