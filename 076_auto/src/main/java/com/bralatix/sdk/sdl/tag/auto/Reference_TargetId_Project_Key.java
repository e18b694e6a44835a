/*
 * Prints the key of the current reference's target id's project when it is not null.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

public final class Reference_TargetId_Project_Key extends Tag {

	public final void eval(Scope scope, java.io.PrintWriter out)
		throws java.io.IOException {
		try {
			write_if_not_null(out,
				scope.getCurrentReference().getTargetId().
					getProject().getKey());
		}
		catch(NullPointerException e) {
			logMissingObjectWarning(scope, e);
		}
		catch(RuntimeException e) {
			// Other runtime errors are logged with a fixed message, and eval then returns
			// normally.
			logWarning(scope, e,		"Unexpected SDL tag evaluation error");
		}
	}
}
