/*
 * Answers the boolean tag test with getUseNewWindow on the scope's current
 * ViewActionDisplayWrapper, with false passed to the inherited helper as the default.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;
import com.bralatix.sdk.view.tag.ViewActionDisplayWrapper;

public final class ViewActionDisplayWrapper_UseNewWindow extends BooleanTag {

	public ViewActionDisplayWrapper_UseNewWindow(Configuration conf) {
		super(conf);
	}

	public final boolean isTrue(Scope scope){
		ExceptionThrower<Boolean> t = () -> {
			// Fetched inside the lambda, so the read happens only when the helper invokes it.
			ViewActionDisplayWrapper current = scope.getCurrent(ViewActionDisplayWrapper.class);
			return current.getUseNewWindow();
		};
		return isTrueWithDefaultErrorHandling(scope, t, false);
	}
}
