/*
 * Answers a boolean tag with isDraft of the latest TractionId, which is reached from the current
 * attachment's TractionId.
 */
package com.bralatix.sdk.sdl.tag.auto;

public final class Attachment_TractionId_Latest_Draft extends com.bralatix.sdk.sdl.BooleanTag {
	public Attachment_TractionId_Latest_Draft(com.bralatix.sdk.Configuration configuration) {
		super(configuration);
	}


	public final boolean isTrue(com.bralatix.sdk.sdl.Scope scope) {
		try {
			return scope.getCurrentAttachment().getTractionId().getLatest(scope.getContext()).isDraft(scope.getContext());
		} catch (NullPointerException e) {
			logMissingObjectWarning(scope, e); }
		  catch(RuntimeException e) { logWarning(scope, e, "Unexpected SDL tag evaluation error"); }
		// Reached only when a lookup threw, so a null latest id makes the tag false.
		return false;
	}

} // END CLASS
