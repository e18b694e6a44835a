/*
 * Writes the container display name reported by the current activity's target, logging a warning
 * if the activity or the target is missing.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.live.Activity;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Activity_Target_ContainerDisplayName extends Tag {
   public final void eval(Scope scope, PrintWriter out) throws IOException {
   	try {
   		write_if_not_null(out, (((Activity)scope.getVariable("current.Activity", Activity.class)).getTarget()).getContainerDisplayName());
   	} catch (NullPointerException e) {
   		// A null activity from the scope and a null target both land here and produce the same
   		// missing-object warning.
   		logMissingObjectWarning(scope, e);
   	} catch (RuntimeException e) {
   		logWarning(scope, e, "Unexpected SDL tag evaluation error");
   	}
   }
}
