/*
 * Boolean tag that is true when the current reference's target id is historic in the scope's
 * context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Reference_TargetId_Historic extends BooleanTag {
	public
	Reference_TargetId_Historic(Configuration configuration) {
		super(configuration);
	}

	/**
	 * RuntimeExceptions from the lookup are logged through the inherited warning methods and
	 * mapped to false.
	 */
	public final boolean isTrue(Scope scope) {
		try {
			boolean result = scope.getCurrentReference().getTargetId().isHistoric(scope.getContext());
			return result;
		} catch (NullPointerException e) {
			logMissingObjectWarning(scope, e);
		} catch (RuntimeException e) {
			logWarning(scope, e, "Unexpected SDL tag evaluation error");
		}
		return false;
	}
}
