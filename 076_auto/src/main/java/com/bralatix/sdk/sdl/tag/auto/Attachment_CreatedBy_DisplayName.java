/*
 * Writes the display name of the current attachment's creator, with a null attachment or creator
 * reported as a missing object.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Attachment_CreatedBy_DisplayName extends Tag {
   public final void eval(Scope scope, PrintWriter out) throws IOException {
   	try {
   		write_if_not_null(out, scope.getCurrentAttachment().getCreatedBy().getDisplayName());
   	} catch (NullPointerException e) {
   		logMissingObjectWarning(scope, e);
   	} catch (RuntimeException e) {
   		// Other runtime errors get a generic warning, and eval then returns normally.
   		logWarning(scope, e, "Unexpected SDL tag evaluation error");
   	}
   }
}
