/*
 * Boolean tag that asks the scope's current item whether to show an ellipsis.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public final class Item_Ellipsis extends BooleanTag {
	public Item_Ellipsis(final Configuration configuration) {
		super(configuration);
	}

	public final boolean isTrue(final Scope scope) {
		// showEllipsis takes no scope, unlike showCheckbox.
		return isTrueWithDefaultErrorHandling(scope, () -> scope.getCurrentItem().showEllipsis(), false);
	}
}
