/*
 * Answers a boolean tag with isDraft of the current attachment's TractionId, evaluated against the
 * scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

public final class Attachment_TractionId_Draft extends com.bralatix.sdk.sdl.BooleanTag {
	public Attachment_TractionId_Draft(com.bralatix.sdk.Configuration configuration) {
		super(configuration);
	}


	public final boolean isTrue(com.bralatix.sdk.sdl.Scope scope) {
		try {
			return scope.getCurrentAttachment().getTractionId().isDraft(scope.getContext());
		} catch (NullPointerException e) {
			logMissingObjectWarning(scope, e); }
		  catch(RuntimeException e) { logWarning(scope, e, "Unexpected SDL tag evaluation error"); }
		// Both catch paths fall through to here, so any runtime failure during the lookup reads as
		// false.
		return false;
	}

} // END CLASS
