/*
 * Answers a boolean tag by resolving the latest TractionId from the current attachment's one and
 * asking whether that latest one is current.
 */
package com.bralatix.sdk.sdl.tag.auto;

public final class Attachment_TractionId_Latest_Current extends com.bralatix.sdk.sdl.BooleanTag {
	public Attachment_TractionId_Latest_Current(com.bralatix.sdk.Configuration configuration) {
		super(configuration);
	}


	public final boolean isTrue(com.bralatix.sdk.sdl.Scope scope) {
		try {
			// scope.getContext() is read twice: once to fetch the latest id and again for
			// isCurrent on it.
			return scope.getCurrentAttachment().getTractionId().getLatest(scope.getContext()).isCurrent(scope.getContext());
		} catch (NullPointerException e) {
			logMissingObjectWarning(scope, e); }
		  catch(RuntimeException e) { logWarning(scope, e, "Unexpected SDL tag evaluation error"); }
		return false;
	}

} // END CLASS
