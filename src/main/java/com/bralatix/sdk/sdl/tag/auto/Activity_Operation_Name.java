/*
 * Renders a tag that writes the name of the current Activity's operation, which it finds in the
 * scope by the Activity class.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.live.Activity;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Activity_Operation_Name extends Tag {

	public Activity_Operation_Name(Configuration configuration) {
		super(configuration);
	}

	@Override
	public final void eval(Scope scope, PrintWriter out) {
		// The chain sits inside a supplier, so it is evaluated within the helper's call rather
		// than before it.
		writeNonEmptyWithDefaultErrorHandling(scope, out, () -> scope
			.getCurrent(Activity.class)
			.getOperation()
			.getName());
	}
}
