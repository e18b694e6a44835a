/*
 * Writes the content type of the current attachment, logging a missing-object warning when no
 * attachment is set.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Attachment_ContentType extends Tag {
   public final void eval(Scope scope, PrintWriter out) throws IOException {
   	try {
   		// The value goes to write_if_not_null unchanged, with no String.valueOf conversion.
   		write_if_not_null(out, scope.getCurrentAttachment().getContentType());
   	} catch (NullPointerException e) {
   		logMissingObjectWarning(scope, e);
   	} catch (RuntimeException e) {
   		logWarning(scope, e, "Unexpected SDL tag evaluation error");
   	}
   }
}
