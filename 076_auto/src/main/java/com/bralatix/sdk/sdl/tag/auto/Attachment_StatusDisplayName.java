/*
 * Writes the current attachment's status display name to the writer, with failures logged rather
 * than thrown.
 */
package com.bralatix.sdk.sdl.tag.auto;

public final class Attachment_StatusDisplayName extends com.bralatix.sdk.sdl.Tag {

	public final void eval(com.bralatix.sdk.sdl.Scope scope, java.io.PrintWriter writer) throws java.io.IOException {
		try {
			// A missing current attachment throws NullPointerException here, which is caught below
			// so nothing is written.
			write_if_not_null(writer, scope.getCurrentAttachment().getStatusDisplayName());
		} catch (NullPointerException e) {
			logMissingObjectWarning(scope, e);
		} catch(RuntimeException e) { logWarning(scope, e, "Unexpected SDL tag evaluation error");
		}
	}

} // END CLASS
