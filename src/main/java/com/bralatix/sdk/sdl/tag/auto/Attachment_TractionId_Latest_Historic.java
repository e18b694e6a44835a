/*
 * Answers a boolean tag with isHistoric of the latest TractionId, resolved from the current
 * attachment's TractionId in the scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

public final class Attachment_TractionId_Latest_Historic extends com.bralatix.sdk.sdl.BooleanTag {
	public Attachment_TractionId_Latest_Historic(com.bralatix.sdk.Configuration configuration) {
		super(configuration);
	}


	public final boolean isTrue(com.bralatix.sdk.sdl.Scope scope) {
		try {
			return scope.getCurrentAttachment().getTractionId().getLatest(scope.getContext()).isHistoric(scope.getContext());
		} catch (NullPointerException e) {
			logMissingObjectWarning(scope, e); }
		  catch(RuntimeException e) { logWarning(scope, e, "Unexpected SDL tag evaluation error"); }
		// After either the missing-object or the unexpected-error warning is logged, the tag
		// evaluates to false.
		return false;
	}

} // END CLASS
