/*
 * Boolean tag that tests whether the current collection of the scope's current collection set is
 * empty.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public final class IdCollectionSet_Current_Empty extends BooleanTag {
	public IdCollectionSet_Current_Empty(final Configuration configuration) {
		super(configuration);
	}

	public final boolean isTrue(final Scope scope) {
		// The whole chain up to isEmpty runs inside the lambda given to the helper.
		return isTrueWithDefaultErrorHandling(scope, () -> scope.getCurrentCollectionSet().getCurrent().isEmpty(), false);
	}
}
