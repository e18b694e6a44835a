/*
 * Boolean tag that is true when the scope's current item has a label.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public final class Item_Label extends BooleanTag {
	public Item_Label(final Configuration configuration) {
		super(configuration);
	}

	public final boolean isTrue(final Scope scope) {
		// hasLabel is checked only when the helper runs the lambda.
		return isTrueWithDefaultErrorHandling(scope, () -> scope.getCurrentItem().hasLabel(), false);
	}
}
