/*
 * Boolean tag that is true when the scope's current item reports isLead.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public final class Item_Lead extends BooleanTag {
	public Item_Lead(final Configuration configuration) {
		super(configuration);
	}

	public final boolean isTrue(final Scope scope) {
		// The check is deferred into the helper, with false as its extra argument.
		return isTrueWithDefaultErrorHandling(scope, () -> scope.getCurrentItem().isLead(), false);
	}
}
