/*
 * Writes the container display name of the current Activity's target, which it looks up from the
 * scope by the Activity class.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.live.Activity;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Activity_Target_ContainerDisplayName extends Tag {

	public Activity_Target_ContainerDisplayName(Configuration configuration) {
		super(configuration);
	}

	@Override
	public final void eval(Scope scope, PrintWriter out) {
		// Each step of the Activity, target and container chain runs inside the supplier, so any
		// exception along it is thrown during the helper's call.
		writeNonEmptyWithDefaultErrorHandling(scope, out, () -> scope
			.getCurrent(Activity.class)
			.getTarget()
			.getContainerDisplayName());
	}
}
