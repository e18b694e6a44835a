/*
 * Boolean tag that resolves the target id's latest object in the scope's context and asks whether
 * that object is current.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Reference_TargetId_Latest_Current extends BooleanTag {
	public
	Reference_TargetId_Latest_Current(Configuration configuration) {
		super(configuration);
	}

	public final boolean isTrue(Scope scope) {
		try {
			// A null latest object throws a NullPointerException here, which is logged and turns
			// into false.
			boolean result = scope.getCurrentReference().getTargetId().getLatest(scope.getContext())
					.isCurrent(scope.getContext());
			return result;
		} catch (NullPointerException e) {
			logMissingObjectWarning(scope, e);
		} catch (RuntimeException e) {
			logWarning(scope, e, "Unexpected SDL tag evaluation error");
		}
		return false;
	}
}
