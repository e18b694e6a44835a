/*
 * Prints the type of the current reference's target original, converted to text.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

public final class Reference_TargetId_Original_Type extends Tag {

	public final void eval(Scope scope, java.io.PrintWriter out)
		throws java.io.IOException {
		try {
			write_if_not_null(out,
				String.valueOf(scope.getCurrentReference().getTargetId().
					getOriginal().getType()));
		}
		catch(NullPointerException e) {
			logMissingObjectWarning(scope, e);
		}
		catch(RuntimeException e) {
			// Other runtime failures are logged with the fixed message and are not rethrown.
			logWarning(scope, e,		"Unexpected SDL tag evaluation error");
		}
	}
}
