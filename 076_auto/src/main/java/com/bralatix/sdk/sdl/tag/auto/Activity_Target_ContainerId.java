/*
 * Writes the container id reported by the target of the current activity, with null links in the
 * chain logged instead of propagated.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.live.Activity;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Activity_Target_ContainerId extends Tag {
   public final void eval(Scope scope, PrintWriter out) throws IOException {
   	try {
   		write_if_not_null(out, (((Activity)scope.getVariable("current.Activity", Activity.class)).getTarget()).getContainerId());
   	} catch (NullPointerException e) {
   		// This handler must come before the RuntimeException one, because Java rejects a subclass
   		// catch placed after its superclass catch.
   		logMissingObjectWarning(scope, e);
   	} catch (RuntimeException e) {
   		logWarning(scope, e, "Unexpected SDL tag evaluation error");
   	}
   }
}
