/*
 * Writes the full name of the user belonging to the Activity the scope holds as current.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.live.Activity;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Activity_User_FullName extends Tag {

	public Activity_User_FullName(Configuration configuration) {
		super(configuration);
	}

	@Override
	public final void eval(Scope scope, PrintWriter out) {
		// The lookups are deferred into a supplier, which runs when
		// writeNonEmptyWithDefaultErrorHandling calls it.
		writeNonEmptyWithDefaultErrorHandling(scope, out, () -> scope
			.getCurrent(Activity.class)
			.getUser()
			.getFullName());
	}
}
