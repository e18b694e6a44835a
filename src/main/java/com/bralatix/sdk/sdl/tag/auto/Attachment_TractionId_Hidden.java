/*
 * Answers a boolean tag with isHidden of the current attachment's TractionId, evaluated in the
 * scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

public final class Attachment_TractionId_Hidden extends com.bralatix.sdk.sdl.BooleanTag {
	public Attachment_TractionId_Hidden(com.bralatix.sdk.Configuration configuration) {
		super(configuration);
	}


	public final boolean isTrue(com.bralatix.sdk.sdl.Scope scope) {
		try {
			return scope.getCurrentAttachment().getTractionId().isHidden(scope.getContext());
		} catch (NullPointerException e) {
			logMissingObjectWarning(scope, e); }
		  catch(RuntimeException e) { logWarning(scope, e, "Unexpected SDL tag evaluation error"); }
		// Both the missing-object path and the unexpected-error path end here, so either failure
		// evaluates to false.
		return false;
	}

} // END CLASS
