/*
 * Writes the id of the current Activity's target, taken from the Activity the scope holds as
 * current.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.live.Activity;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Activity_Target_Id extends Tag {

	public Activity_Target_Id(Configuration configuration) {
		super(configuration);
	}

	@Override
	public final void eval(Scope scope, PrintWriter out) {
		// The supplier returns getId's result unchanged, with no String.valueOf conversion here.
		writeNonEmptyWithDefaultErrorHandling(scope, out, () -> scope
			.getCurrent(Activity.class)
			.getTarget()
			.getId());
	}
}
