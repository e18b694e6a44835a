/*
 * Tag that prints the DOM id of the original of the current reference's target id, and logs a
 * warning instead of failing when that chain breaks.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

public final class Reference_TargetId_Original_DomId extends Tag {
	public Reference_TargetId_Original_DomId(Configuration configuration) {
		super(configuration);
	}


	public final void eval(Scope scope, java.io.PrintWriter out)
		throws java.io.IOException {
		try {
			write_if_not_null(out,
				scope.getCurrentReference().getTargetId().
					getOriginal().getDomId());
		}
		catch(NullPointerException e) {
			// Must come before the RuntimeException catch, because Java rejects a subclass catch
			// placed after its superclass.
			logMissingObjectWarning(scope, e);
		}
		catch(RuntimeException e) {
			logWarning(scope, e,		"Unexpected SDL tag evaluation error");
		}
	}
}
