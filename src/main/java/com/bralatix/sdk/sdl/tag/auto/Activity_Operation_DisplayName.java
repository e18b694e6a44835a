/*
 * Renders a tag that writes the display name of the operation belonging to the Activity held as
 * current in the scope.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.live.Activity;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Activity_Operation_DisplayName extends Tag {

	public Activity_Operation_DisplayName(Configuration configuration) {
		super(configuration);
	}

	@Override
	public final void eval(Scope scope, PrintWriter out) {
		// The lambda runs the Activity, operation and display-name lookups only when the helper
		// invokes the supplier.
		writeNonEmptyWithDefaultErrorHandling(scope, out, () -> scope
			.getCurrent(Activity.class)
			.getOperation()
			.getDisplayName());
	}
}
