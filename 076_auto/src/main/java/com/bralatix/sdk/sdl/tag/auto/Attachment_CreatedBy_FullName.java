/*
 * Writes the full name of the current attachment's creator, logging instead of throwing when
 * either object is missing.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Attachment_CreatedBy_FullName extends Tag {
   public final void eval(Scope scope, PrintWriter out) throws IOException {
   	try {
   		write_if_not_null(out, scope.getCurrentAttachment().getCreatedBy().getFullName());
   	} catch (NullPointerException e) {
   		// This handler must precede the RuntimeException one, or Java rejects the later catch as
   		// unreachable.
   		logMissingObjectWarning(scope, e);
   	} catch (RuntimeException e) {
   		logWarning(scope, e, "Unexpected SDL tag evaluation error");
   	}
   }
}
