/*
 * Tag that prints the result of getLatest, evaluated in the scope's context, for the original of
 * the current reference's target id.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

public final class Reference_TargetId_Original_Latest extends Tag {
	public Reference_TargetId_Original_Latest(Configuration configuration) {
		super(configuration);
	}


	public final void eval(Scope scope, java.io.PrintWriter out)
		throws java.io.IOException {
		try {
			// String.valueOf turns the value into text whatever type getLatest returns; unlike
			// getDomId, getLatest needs the scope's context.
			write_if_not_null(out,
				String.valueOf(scope.getCurrentReference().getTargetId().
					getOriginal().getLatest(scope.getContext())));
		}
		catch(NullPointerException e) {
			logMissingObjectWarning(scope, e);
		}
		catch(RuntimeException e) {
			logWarning(scope, e,		"Unexpected SDL tag evaluation error");
		}
	}
}
