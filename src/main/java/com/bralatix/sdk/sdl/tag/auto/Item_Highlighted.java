/*
 * Boolean tag that asks the scope's current item whether to show it highlighted.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public final class Item_Highlighted extends BooleanTag {
	public Item_Highlighted(final Configuration configuration) {
		super(configuration);
	}

	public final boolean isTrue(final Scope scope) {
		// The check runs inside the lambda given to the helper.
		return isTrueWithDefaultErrorHandling(scope, () -> scope.getCurrentItem().showHighlighted(), false);
	}
}
