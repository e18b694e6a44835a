/*
 * Writes the current activity's state as text, converting it with String.valueOf before it is
 * passed to write_if_not_null.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.live.Activity;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Activity_State extends Tag {
   public final void eval(Scope scope, PrintWriter out) throws IOException {
   	try {
   		write_if_not_null(out, String.valueOf(((Activity)scope.getVariable("current.Activity", Activity.class)).getState()));
   	} catch (NullPointerException e) {
   		// Reached when the activity lookup yields null, because getState is then called on a null
   		// reference.
   		logMissingObjectWarning(scope, e);
   	} catch (RuntimeException e) {
   		logWarning(scope, e, "Unexpected SDL tag evaluation error");
   	}
   }
}
