/*
 * Writes the id of the current Activity's user, converted to text.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.live.Activity;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Activity_User_Id extends Tag {

	public Activity_User_Id(Configuration configuration) {
		super(configuration);
	}

	@Override
	public final void eval(Scope scope, PrintWriter out) {
		// String.valueOf turns the id, of whatever type getId returns, into the String the
		// supplier yields.
		writeNonEmptyWithDefaultErrorHandling(scope, out, () -> String.valueOf(scope
			.getCurrent(Activity.class)
			.getUser()
			.getId()));
	}
}
