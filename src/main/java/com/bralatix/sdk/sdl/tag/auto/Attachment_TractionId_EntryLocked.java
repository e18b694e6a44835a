/*
 * Answers a boolean tag with isEntryLocked of the current attachment's TractionId, evaluated in
 * the scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

public final class Attachment_TractionId_EntryLocked extends com.bralatix.sdk.sdl.BooleanTag {
	public Attachment_TractionId_EntryLocked(com.bralatix.sdk.Configuration configuration) {
		super(configuration);
	}


	public final boolean isTrue(com.bralatix.sdk.sdl.Scope scope) {
		try {
			return scope.getCurrentAttachment().getTractionId().isEntryLocked(scope.getContext());
		} catch (NullPointerException e) {
			// A null attachment or TractionId is logged as a missing object and the tag then
			// evaluates to false.
			logMissingObjectWarning(scope, e); }
		  catch(RuntimeException e) { logWarning(scope, e, "Unexpected SDL tag evaluation error"); }
		return false;
	}

} // END CLASS
