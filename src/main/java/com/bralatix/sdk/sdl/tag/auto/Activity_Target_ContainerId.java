/*
 * Writes the container id of the target of the Activity that the scope holds as current.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.live.Activity;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Activity_Target_ContainerId extends Tag {

	public Activity_Target_ContainerId(Configuration configuration) {
		super(configuration);
	}

	@Override
	public final void eval(Scope scope, PrintWriter out) {
		// The lookup is passed as a lambda, so exceptions along the chain are thrown from within
		// the helper's call.
		writeNonEmptyWithDefaultErrorHandling(scope, out, () -> scope
			.getCurrent(Activity.class)
			.getTarget()
			.getContainerId());
	}
}
