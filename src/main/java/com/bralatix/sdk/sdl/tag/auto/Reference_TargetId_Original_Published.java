/*
 * Boolean tag that reports whether the original of the current reference's target id is published
 * in the scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Reference_TargetId_Original_Published extends BooleanTag {
	public Reference_TargetId_Original_Published(Configuration configuration) {
		super(configuration);
	}


	public final boolean isTrue(Scope scope) {
		try {
			return scope.getCurrentReference().getTargetId().getOriginal().
				isPublished(scope.getContext());
		}
		catch(NullPointerException e) {
			logMissingObjectWarning(scope, e);
		}
		catch(RuntimeException e) {
			logWarning(scope, e,		"Unexpected SDL tag evaluation error");
		}
		// Both catches end here, so a broken chain or any runtime error makes the condition false.
		return		false;
	}
}
