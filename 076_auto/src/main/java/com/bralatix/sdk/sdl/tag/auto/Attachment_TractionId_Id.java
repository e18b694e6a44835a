/*
 * Writes getId of the current attachment's traction id, converted to text, to the writer.
 */
package com.bralatix.sdk.sdl.tag.auto;

public final class Attachment_TractionId_Id extends com.bralatix.sdk.sdl.Tag {

	public final void eval(com.bralatix.sdk.sdl.Scope scope, java.io.PrintWriter writer) throws java.io.IOException {
		try {
			write_if_not_null(writer, "" + scope.getCurrentAttachment().getTractionId().getId());
		} catch (NullPointerException e) {
			// Logged as a missing object when the attachment or traction id is null; the writer
			// gets nothing.
			logMissingObjectWarning(scope, e);
		} catch(RuntimeException e) { logWarning(scope, e, "Unexpected SDL tag evaluation error");
		}
	}

} // END CLASS
