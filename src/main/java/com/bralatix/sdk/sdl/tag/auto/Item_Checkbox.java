/*
 * Boolean tag that asks the scope's current item whether to show a checkbox.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public final class Item_Checkbox extends BooleanTag {
	public Item_Checkbox(final Configuration configuration) {
		super(configuration);
	}

	public final boolean isTrue(final Scope scope) {
		// Unlike the other item checks, showCheckbox receives the scope itself.
		return isTrueWithDefaultErrorHandling(scope, () -> scope.getCurrentItem().showCheckbox(scope), false);
	}
}
