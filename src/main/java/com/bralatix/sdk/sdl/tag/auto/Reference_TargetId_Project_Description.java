/*
 * Tag that prints the description of the project of the current reference's target id, evaluated
 * in the scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

public final class Reference_TargetId_Project_Description extends Tag {
	public Reference_TargetId_Project_Description(Configuration configuration) {
		super(configuration);
	}


	public final void eval(Scope scope, java.io.PrintWriter out)
		throws java.io.IOException {
		try {
			// Unlike the original-based tags, this path goes through the target id's project
			// rather than its original.
			write_if_not_null(out,
				scope.getCurrentReference().getTargetId().
					getProject().getDescription(scope.getContext()));
		}
		catch(NullPointerException e) {
			logMissingObjectWarning(scope, e);
		}
		catch(RuntimeException e) {
			logWarning(scope, e,		"Unexpected SDL tag evaluation error");
		}
	}
}
