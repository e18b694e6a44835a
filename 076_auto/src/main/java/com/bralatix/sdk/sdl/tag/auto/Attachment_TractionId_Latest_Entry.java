/*
 * Writes the entry of the getLatest result for the current attachment's traction id, converted to
 * text.
 */
package com.bralatix.sdk.sdl.tag.auto;

public final class Attachment_TractionId_Latest_Entry extends com.bralatix.sdk.sdl.Tag {

	public final void eval(com.bralatix.sdk.sdl.Scope scope, java.io.PrintWriter writer) throws java.io.IOException {
		try {
			// The scope's context is read for getLatest before getEntry runs on its result; ""
			// concatenation then converts that entry.
			write_if_not_null(writer, "" + scope.getCurrentAttachment().getTractionId().getLatest(scope.getContext()).getEntry());
		} catch (NullPointerException e) {
			logMissingObjectWarning(scope, e);
		} catch(RuntimeException e) { logWarning(scope, e, "Unexpected SDL tag evaluation error");
		}
	}

} // END CLASS
