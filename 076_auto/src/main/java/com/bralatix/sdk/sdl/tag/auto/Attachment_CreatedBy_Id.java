/*
 * Writes the id of the current attachment's creator as text, logging a warning when the attachment
 * or creator is missing.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Attachment_CreatedBy_Id extends Tag {
   public final void eval(Scope scope, PrintWriter out) throws IOException {
   	try {
   		// String.valueOf converts the id first, so an id of 7 is written as "7".
   		write_if_not_null(out, String.valueOf(scope.getCurrentAttachment().getCreatedBy().getId()));
   	} catch (NullPointerException e) {
   		logMissingObjectWarning(scope, e);
   	} catch (RuntimeException e) {
   		logWarning(scope, e, "Unexpected SDL tag evaluation error");
   	}
   }
}
