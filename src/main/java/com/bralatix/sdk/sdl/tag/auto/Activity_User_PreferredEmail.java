/*
 * Writes the preferred email of the current Activity's user, resolved with the scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.live.Activity;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Activity_User_PreferredEmail extends Tag {

	public Activity_User_PreferredEmail(Configuration configuration) {
		super(configuration);
	}

	@Override
	public final void eval(Scope scope, PrintWriter out) {
		// Unlike the other user getters, getPreferredEmail takes scope.getContext(), which is also
		// read inside the supplier when the helper calls it.
		writeNonEmptyWithDefaultErrorHandling(scope, out, () -> scope
			.getCurrent(Activity.class)
			.getUser()
			.getPreferredEmail(scope.getContext()));
	}
}
