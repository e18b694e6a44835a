/*
 * Boolean tag that reports whether the original of the current reference's target id is hidden in
 * the scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Reference_TargetId_Original_Hidden extends BooleanTag {
	public Reference_TargetId_Original_Hidden(Configuration configuration) {
		super(configuration);
	}


	public final boolean isTrue(Scope scope) {
		try {
			return scope.getCurrentReference().getTargetId().getOriginal().
				isHidden(scope.getContext());
		}
		catch(NullPointerException e) {
			logMissingObjectWarning(scope, e);
		}
		catch(RuntimeException e) {
			// Any other runtime failure from the chain or from isHidden is logged with a generic
			// message, not rethrown.
			logWarning(scope, e,		"Unexpected SDL tag evaluation error");
		}
		return		false;
	}
}
