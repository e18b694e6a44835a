/*
 * Prints the section id of the current reference's target original when it is not null.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

public final class Reference_TargetId_Original_SectionId extends Tag {

	public final void eval(Scope scope, java.io.PrintWriter out)
		throws java.io.IOException {
		try {
			write_if_not_null(out,
				scope.getCurrentReference().getTargetId().
					getOriginal().getSectionId());
		}
		catch(NullPointerException e) {
			// The failure is logged as a missing object, and then eval returns without output.
			logMissingObjectWarning(scope, e);
		}
		catch(RuntimeException e) {
			logWarning(scope, e,		"Unexpected SDL tag evaluation error");
		}
	}
}
