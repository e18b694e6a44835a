/*
 * Writes the entry of the current attachment's traction id as text, with any runtime failure
 * logged rather than thrown.
 */
package com.bralatix.sdk.sdl.tag.auto;

public final class Attachment_TractionId_Entry extends com.bralatix.sdk.sdl.Tag {

	public final void eval(com.bralatix.sdk.sdl.Scope scope, java.io.PrintWriter writer) throws java.io.IOException {
		try {
			// The entry is converted to text by "" concatenation before writing.
			write_if_not_null(writer, "" + scope.getCurrentAttachment().getTractionId().getEntry());
		} catch (NullPointerException e) {
			logMissingObjectWarning(scope, e);
		} catch(RuntimeException e) { logWarning(scope, e, "Unexpected SDL tag evaluation error");
		}
	}

} // END CLASS
