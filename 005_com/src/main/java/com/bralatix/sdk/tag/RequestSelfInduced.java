/*
 * Condition tag that is true when the context's request reports itself as self-induced.
 */
package com.bralatix.sdk.tag;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public final class RequestSelfInduced extends BooleanTag {
	@Override
	public final boolean isTrue(final Scope scope) {
		return scope.getContext().getRequest().isSelfInduced();
	}
}
