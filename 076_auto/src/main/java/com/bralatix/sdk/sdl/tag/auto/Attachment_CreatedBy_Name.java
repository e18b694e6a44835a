/*
 * Writes the name of the current attachment's creator, logging rather than throwing when the
 * attachment or creator is missing.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Attachment_CreatedBy_Name extends Tag {
   public final void eval(Scope scope, PrintWriter out) throws IOException {
   	try {
   		write_if_not_null(out, scope.getCurrentAttachment().getCreatedBy().getName());
   	} catch (NullPointerException e) {
   		// A null attachment or creator lands here, and nothing is written for the tag.
   		logMissingObjectWarning(scope, e);
   	} catch (RuntimeException e) {
   		logWarning(scope, e, "Unexpected SDL tag evaluation error");
   	}
   }
}
