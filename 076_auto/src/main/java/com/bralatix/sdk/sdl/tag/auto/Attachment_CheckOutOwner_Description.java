/*
 * Writes the description of the current attachment's check-out owner, with a logged warning when
 * any link in the chain is null.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Attachment_CheckOutOwner_Description extends Tag {
   public final void eval(Scope scope, PrintWriter out) throws IOException {
   	try {
   		write_if_not_null(out, scope.getCurrentAttachment().getCheckOutOwner().getDescription());
   	} catch (NullPointerException e) {
   		// Covers a missing current attachment and a missing check-out owner alike.
   		logMissingObjectWarning(scope, e);
   	} catch (RuntimeException e) {
   		logWarning(scope, e, "Unexpected SDL tag evaluation error");
   	}
   }
}
