/*
 * Answers a boolean tag by asking the current attachment's TractionId whether isCurrent holds for
 * the scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

public final class Attachment_TractionId_Current extends com.bralatix.sdk.sdl.BooleanTag {
	public Attachment_TractionId_Current(com.bralatix.sdk.Configuration configuration) {
		super(configuration);
	}


	public final boolean isTrue(com.bralatix.sdk.sdl.Scope scope) {
		try {
			return scope.getCurrentAttachment().getTractionId().isCurrent(scope.getContext());
		} catch (NullPointerException e) {
			logMissingObjectWarning(scope, e); }
		  catch(RuntimeException e) { logWarning(scope, e, "Unexpected SDL tag evaluation error"); }
		// Reached only after a caught exception, so a missing attachment or TractionId evaluates
		// to false.
		return false;
	}

} // END CLASS
