/*
 * Boolean tag that reports whether the project of the current reference's target id is read-only.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Reference_TargetId_Project_ReadOnly extends BooleanTag {
	public Reference_TargetId_Project_ReadOnly(Configuration configuration) {
		super(configuration);
	}


	public final boolean isTrue(Scope scope) {
		try {
			// isReadOnly is called without the scope's context, unlike most checks in these tags.
			return scope.getCurrentReference().getTargetId().getProject().
				isReadOnly();
		}
		catch(NullPointerException e) {
			logMissingObjectWarning(scope, e);
		}
		catch(RuntimeException e) {
			logWarning(scope, e,		"Unexpected SDL tag evaluation error");
		}
		return		false;
	}
}
