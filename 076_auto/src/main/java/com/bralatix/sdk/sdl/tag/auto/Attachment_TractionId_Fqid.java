/*
 * Writes the Fqid of the current attachment's traction id as text, logging instead when the chain
 * fails.
 */
package com.bralatix.sdk.sdl.tag.auto;

public final class Attachment_TractionId_Fqid extends com.bralatix.sdk.sdl.Tag {

	public final void eval(com.bralatix.sdk.sdl.Scope scope, java.io.PrintWriter writer) throws java.io.IOException {
		try {
			// The getFqid result goes through "" concatenation, so a non-string value is written
			// in its string form.
			write_if_not_null(writer, "" + scope.getCurrentAttachment().getTractionId().getFqid());
		} catch (NullPointerException e) {
			logMissingObjectWarning(scope, e);
		} catch(RuntimeException e) { logWarning(scope, e, "Unexpected SDL tag evaluation error");
		}
	}

} // END CLASS
