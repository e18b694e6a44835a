/*
 * Tag that prints the share URL of the project of the current reference's target id.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

public final class Reference_TargetId_Project_ShareURL extends Tag {
	public Reference_TargetId_Project_ShareURL(Configuration configuration) {
		super(configuration);
	}


	public final void eval(Scope scope, java.io.PrintWriter out)
		throws java.io.IOException {
		try {
			// The scope's current URL generator is passed in, not its context, so the printed URL
			// depends on the generator the scope holds.
			write_if_not_null(out,
				scope.getCurrentReference().getTargetId().
					getProject().getShareURL(scope.getCurrentUrlGenerator()));
		}
		catch(NullPointerException e) {
			logMissingObjectWarning(scope, e);
		}
		catch(RuntimeException e) {
			logWarning(scope, e,
				"Unexpected SDL tag evaluation error");
		}
	}
}
