/*
 * Evaluates a tag that resolves the latest TractionId from the current attachment's one and passes
 * its DomId to write_if_not_null.
 */
package com.bralatix.sdk.sdl.tag.auto;

public final class Attachment_TractionId_Latest_DomId extends com.bralatix.sdk.sdl.Tag {
	public Attachment_TractionId_Latest_DomId(com.bralatix.sdk.Configuration configuration) {
		super(configuration);
	}


	public final void eval(com.bralatix.sdk.sdl.Scope scope, java.io.PrintWriter writer) throws java.io.IOException {
		try {
			write_if_not_null(writer, scope.getCurrentAttachment().getTractionId().getLatest(scope.getContext()).getDomId());
		} catch (NullPointerException e) {
			// A null from getLatest, or from any earlier link in the chain, is logged here instead
			// of being thrown to the caller.
			logMissingObjectWarning(scope, e);
		} catch(RuntimeException e) { logWarning(scope, e, "Unexpected SDL tag evaluation error");
		}
	}

} // END CLASS
