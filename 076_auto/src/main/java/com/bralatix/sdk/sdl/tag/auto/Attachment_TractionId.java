/*
 * Writes the current attachment's traction id in string form, logging a warning instead when
 * evaluation fails.
 */
package com.bralatix.sdk.sdl.tag.auto;

public final class Attachment_TractionId extends com.bralatix.sdk.sdl.Tag {

	public final void eval(com.bralatix.sdk.sdl.Scope scope, java.io.PrintWriter writer) throws java.io.IOException {
		try {
			// The id is converted by "" concatenation, so for a non-null id its toString result is
			// written.
			write_if_not_null(writer, "" + scope.getCurrentAttachment().getTractionId());
		} catch (NullPointerException e) {
			logMissingObjectWarning(scope, e);
		} catch(RuntimeException e) { logWarning(scope, e, "Unexpected SDL tag evaluation error");
		}
	}

} // END CLASS
