/*
 * Evaluates a tag that hands the DomId of the current attachment's TractionId to
 * write_if_not_null, and logs failures instead of throwing them.
 */
package com.bralatix.sdk.sdl.tag.auto;

public final class Attachment_TractionId_DomId extends com.bralatix.sdk.sdl.Tag {
	public Attachment_TractionId_DomId(com.bralatix.sdk.Configuration configuration) {
		super(configuration);
	}


	public final void eval(com.bralatix.sdk.sdl.Scope scope, java.io.PrintWriter writer) throws java.io.IOException {
		try {
			write_if_not_null(writer, scope.getCurrentAttachment().getTractionId().getDomId());
		} catch (NullPointerException e) {
			// NullPointerException is caught before RuntimeException, its superclass. Putting them
			// the other way round would not compile.
			logMissingObjectWarning(scope, e);
		} catch(RuntimeException e) { logWarning(scope, e, "Unexpected SDL tag evaluation error");
		}
	}

} // END CLASS
