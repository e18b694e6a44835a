/*
 * Prints the fqid of the current reference's target original as text.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

public final class Reference_TargetId_Original_Fqid extends Tag {

	public final void eval(Scope scope, java.io.PrintWriter out)
		throws java.io.IOException {
		try {
			write_if_not_null(out,
				String.valueOf(scope.getCurrentReference().getTargetId().
					getOriginal().getFqid()));
		}
		catch(NullPointerException e) {
			// Logs a missing-object warning, for instance when the reference, its target id or the
			// original is null.
			logMissingObjectWarning(scope, e);
		}
		catch(RuntimeException e) {
			logWarning(scope, e,		"Unexpected SDL tag evaluation error");
		}
	}
}
