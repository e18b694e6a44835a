/*
 * Writes the handle of the current attachment's check-out owner, logging a warning when the
 * attachment or owner is absent.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Attachment_CheckOutOwner_Handle extends Tag {
   public final void eval(Scope scope, PrintWriter out) throws IOException {
   	try {
   		write_if_not_null(out, scope.getCurrentAttachment().getCheckOutOwner().getHandle());
   	} catch (NullPointerException e) {
   		// This handler must precede the RuntimeException one, since Java rejects a subclass catch
   		// after its superclass catch.
   		logMissingObjectWarning(scope, e);
   	} catch (RuntimeException e) {
   		logWarning(scope, e, "Unexpected SDL tag evaluation error");
   	}
   }
}
