/*
 * Writes the preferred email of the current attachment's check-out owner, with the scope's context
 * passed into the lookup.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Attachment_CheckOutOwner_PreferredEmail extends Tag {
   public final void eval(Scope scope, PrintWriter out) throws IOException {
   	try {
   		// A runtime failure inside getPreferredEmail is caught below like any other getter
   		// failure.
   		write_if_not_null(out, scope.getCurrentAttachment().getCheckOutOwner().getPreferredEmail(scope.getContext()));
   	} catch (NullPointerException e) {
   		logMissingObjectWarning(scope, e);
   	} catch (RuntimeException e) {
   		logWarning(scope, e, "Unexpected SDL tag evaluation error");
   	}
   }
}
