/*
 * Answers a boolean tag with isHistoric of the current attachment's TractionId for the scope's
 * context.
 */
package com.bralatix.sdk.sdl.tag.auto;

public final class Attachment_TractionId_Historic extends com.bralatix.sdk.sdl.BooleanTag {
	public Attachment_TractionId_Historic(com.bralatix.sdk.Configuration configuration) {
		super(configuration);
	}


	public final boolean isTrue(com.bralatix.sdk.sdl.Scope scope) {
		try {
			return scope.getCurrentAttachment().getTractionId().isHistoric(scope.getContext());
		} catch (NullPointerException e) {
			// NullPointerException has its own handler ahead of the general RuntimeException one,
			// so it is logged as a missing object.
			logMissingObjectWarning(scope, e); }
		  catch(RuntimeException e) { logWarning(scope, e, "Unexpected SDL tag evaluation error"); }
		return false;
	}

} // END CLASS
