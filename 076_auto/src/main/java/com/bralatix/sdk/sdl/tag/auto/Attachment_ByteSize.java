/*
 * Writes the byte size of the current attachment as text, logging a warning when no attachment is
 * available.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Attachment_ByteSize extends Tag {
   public final void eval(Scope scope, PrintWriter out) throws IOException {
   	try {
   		// String.valueOf turns the size into text first, so a size of 2048 is written as "2048".
   		write_if_not_null(out, String.valueOf(scope.getCurrentAttachment().getByteSize()));
   	} catch (NullPointerException e) {
   		logMissingObjectWarning(scope, e);
   	} catch (RuntimeException e) {
   		logWarning(scope, e, "Unexpected SDL tag evaluation error");
   	}
   }
}
