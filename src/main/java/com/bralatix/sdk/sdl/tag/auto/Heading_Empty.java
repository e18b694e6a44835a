/*
 * Boolean tag whose condition is whether the Heading the scope currently holds reports itself
 * empty.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;
import com.bralatix.sdk.view.Heading;

public final class Heading_Empty extends BooleanTag {
	public Heading_Empty(final Configuration configuration) {
		super(configuration);
	}

	public final boolean isTrue(final Scope scope) {
		// The check runs inside the helper as a lambda, with false passed as its third argument.
		return isTrueWithDefaultErrorHandling(scope, () -> scope.getCurrent(Heading.class).isEmpty(), false);
	}
}
