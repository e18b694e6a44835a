/*
 * Writes the id of the current activity's target, logging rather than throwing when the activity
 * or the target is absent.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.live.Activity;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Activity_Target_Id extends Tag {
   public final void eval(Scope scope, PrintWriter out) throws IOException {
   	try {
   		// Only runtime exceptions are caught here, so a checked IOException would still propagate,
   		// as eval declares.
   		write_if_not_null(out, (((Activity)scope.getVariable("current.Activity", Activity.class)).getTarget()).getId());
   	} catch (NullPointerException e) {
   		logMissingObjectWarning(scope, e);
   	} catch (RuntimeException e) {
   		logWarning(scope, e, "Unexpected SDL tag evaluation error");
   	}
   }
}
