/*
 * Answers the boolean tag test with isGwt on the scope's current ViewActionDisplayWrapper, with
 * false given to the inherited helper as the default.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;
import com.bralatix.sdk.view.tag.ViewActionDisplayWrapper;

public final class ViewActionDisplayWrapper_Gwt extends BooleanTag {

	public ViewActionDisplayWrapper_Gwt(Configuration conf) {
		super(conf);
	}

	public final boolean isTrue(Scope scope) {
		ExceptionThrower<Boolean> t = () -> {
			// The wrapper is fetched only when the helper runs this lambda.
			ViewActionDisplayWrapper current = scope.getCurrent(ViewActionDisplayWrapper.class);
			return current.isGwt();
		};
		return isTrueWithDefaultErrorHandling(scope, t, false);
	}
}
