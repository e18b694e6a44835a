/*
 * Boolean tag that reports whether the scope's current item is a label match.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public final class Item_LabelMatch extends BooleanTag {
	public Item_LabelMatch(final Configuration configuration) {
		super(configuration);
	}

	public final boolean isTrue(final Scope scope) {
		// isLabelMatch runs inside the lambda given to the helper.
		return isTrueWithDefaultErrorHandling(scope, () -> scope.getCurrentItem().isLabelMatch(), false);
	}
}
