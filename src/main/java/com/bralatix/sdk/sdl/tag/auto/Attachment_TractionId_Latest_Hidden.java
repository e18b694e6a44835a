/*
 * Answers a boolean tag with isHidden of the latest TractionId, reached through the current
 * attachment's TractionId.
 */
package com.bralatix.sdk.sdl.tag.auto;

public final class Attachment_TractionId_Latest_Hidden extends com.bralatix.sdk.sdl.BooleanTag {
	public Attachment_TractionId_Latest_Hidden(com.bralatix.sdk.Configuration configuration) {
		super(configuration);
	}


	public final boolean isTrue(com.bralatix.sdk.sdl.Scope scope) {
		try {
			return scope.getCurrentAttachment().getTractionId().getLatest(scope.getContext()).isHidden(scope.getContext());
		} catch (NullPointerException e) {
			logMissingObjectWarning(scope, e); }
		  catch(RuntimeException e) { logWarning(scope, e, "Unexpected SDL tag evaluation error"); }
		// Only exception paths reach this line, so a missing attachment or latest id reads as
		// false.
		return false;
	}

} // END CLASS
