/*
 * Boolean tag that is true when the scope's current item has comments.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public final class Item_Comments extends BooleanTag {
	public Item_Comments(final Configuration configuration) {
		super(configuration);
	}

	public final boolean isTrue(final Scope scope) {
		// The item lookup and hasComments run inside the helper's lambda.
		return isTrueWithDefaultErrorHandling(scope, () -> scope.getCurrentItem().hasComments(), false);
	}
}
