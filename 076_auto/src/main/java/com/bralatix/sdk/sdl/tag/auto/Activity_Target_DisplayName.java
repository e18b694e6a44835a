/*
 * Writes the display name of the current activity's target, looking the activity up from the scope
 * on every evaluation.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.live.Activity;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Activity_Target_DisplayName extends Tag {
   public final void eval(Scope scope, PrintWriter out) throws IOException {
   	try {
   		write_if_not_null(out, (((Activity)scope.getVariable("current.Activity", Activity.class)).getTarget()).getDisplayName());
   	} catch (NullPointerException e) {
   		logMissingObjectWarning(scope, e);
   	} catch (RuntimeException e) {
   		// Failures other than a null in the chain are logged under a generic message and
   		// swallowed, so eval returns without throwing.
   		logWarning(scope, e, "Unexpected SDL tag evaluation error");
   	}
   }
}
