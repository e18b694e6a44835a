/*
 * Tag that prints the result of calling getOriginal on the original of the current reference's
 * target id.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

public final class Reference_TargetId_Original_Original extends Tag {
	public Reference_TargetId_Original_Original(Configuration configuration) {
		super(configuration);
	}


	public final void eval(Scope scope, java.io.PrintWriter out)
		throws java.io.IOException {
		try {
			// getOriginal is called twice: first on the target id, then on the object that
			// returns, and String.valueOf turns the second result into text.
			write_if_not_null(out,
				String.valueOf(scope.getCurrentReference().getTargetId().
					getOriginal().getOriginal()));
		}
		catch(NullPointerException e) {
			logMissingObjectWarning(scope, e);
		}
		catch(RuntimeException e) {
			logWarning(scope, e,		"Unexpected SDL tag evaluation error");
		}
	}
}
