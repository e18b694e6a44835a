/*
 * Writes the description of the user attached to the current Activity in the scope.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.live.Activity;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Activity_User_Description extends Tag {

	public Activity_User_Description(Configuration configuration) {
		super(configuration);
	}

	@Override
	public final void eval(Scope scope, PrintWriter out) {
		// The supplier walks scope, Activity, user and description only when the helper invokes
		// it.
		writeNonEmptyWithDefaultErrorHandling(scope, out, () -> scope
			.getCurrent(Activity.class)
			.getUser()
			.getDescription());
	}
}
