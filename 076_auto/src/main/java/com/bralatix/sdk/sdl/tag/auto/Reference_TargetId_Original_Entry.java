/*
 * Prints the entry of the current reference's target original, converted to text.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

public final class Reference_TargetId_Original_Entry extends Tag {

	public final void eval(Scope scope, java.io.PrintWriter out)
		throws java.io.IOException {
		try {
			// String.valueOf runs before the null check, so write_if_not_null tests the converted
			// text rather than the raw entry.
			write_if_not_null(out,
				String.valueOf(scope.getCurrentReference().getTargetId().
					getOriginal().getEntry()));
		}
		catch(NullPointerException e) {
			logMissingObjectWarning(scope, e);
		}
		catch(RuntimeException e) {
			logWarning(scope, e,		"Unexpected SDL tag evaluation error");
		}
	}
}
