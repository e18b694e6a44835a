/*
 * Writes the current attachment's status as text to the writer, logging a warning instead when any
 * lookup fails.
 */
package com.bralatix.sdk.sdl.tag.auto;

public final class Attachment_Status extends com.bralatix.sdk.sdl.Tag {

	public final void eval(com.bralatix.sdk.sdl.Scope scope, java.io.PrintWriter writer) throws java.io.IOException {
		try {
			// Concatenation with "" gives the status's string form, and a null status becomes the
			// text "null".
			write_if_not_null(writer, "" + scope.getCurrentAttachment().getStatus());
		} catch (NullPointerException e) {
			logMissingObjectWarning(scope, e);
		} catch(RuntimeException e) { logWarning(scope, e, "Unexpected SDL tag evaluation error");
		}
	}

} // END CLASS
