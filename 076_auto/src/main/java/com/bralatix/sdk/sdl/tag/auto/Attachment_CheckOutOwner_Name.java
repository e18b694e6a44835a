/*
 * Writes the name of the current attachment's check-out owner, with missing objects reported
 * through a logged warning.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Attachment_CheckOutOwner_Name extends Tag {
   public final void eval(Scope scope, PrintWriter out) throws IOException {
   	try {
   		write_if_not_null(out, scope.getCurrentAttachment().getCheckOutOwner().getName());
   	} catch (NullPointerException e) {
   		// Reached for a null attachment or a null owner, and nothing is written then.
   		logMissingObjectWarning(scope, e);
   	} catch (RuntimeException e) {
   		logWarning(scope, e, "Unexpected SDL tag evaluation error");
   	}
   }
}
