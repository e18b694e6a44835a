/*
 * Writes the id of the current attachment's check-out owner as text, logging rather than throwing
 * on a missing attachment or owner.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Attachment_CheckOutOwner_Id extends Tag {
   public final void eval(Scope scope, PrintWriter out) throws IOException {
   	try {
   		// String.valueOf converts the id first, so an id of 42 is written as "42".
   		write_if_not_null(out, String.valueOf(scope.getCurrentAttachment().getCheckOutOwner().getId()));
   	} catch (NullPointerException e) {
   		logMissingObjectWarning(scope, e);
   	} catch (RuntimeException e) {
   		logWarning(scope, e, "Unexpected SDL tag evaluation error");
   	}
   }
}
