/*
 * Tag that prints the status, evaluated in the scope's context, of the original of the current
 * reference's target id.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

public final class Reference_TargetId_Original_Status extends Tag {
	public Reference_TargetId_Original_Status(Configuration configuration) {
		super(configuration);
	}


	public final void eval(Scope scope, java.io.PrintWriter out)
		throws java.io.IOException {
		try {
			// Runtime errors stop at the catches below; an IOException is not caught there and
			// passes to the caller, as the throws clause allows.
			write_if_not_null(out,
				String.valueOf(scope.getCurrentReference().getTargetId().
					getOriginal().getStatus(scope.getContext())));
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
