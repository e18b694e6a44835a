/*
 * Answers a boolean tag with isEntryUnlocked of the current attachment's TractionId, evaluated
 * against the scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

public final class Attachment_TractionId_EntryUnlocked extends com.bralatix.sdk.sdl.BooleanTag {
	public Attachment_TractionId_EntryUnlocked(com.bralatix.sdk.Configuration configuration) {
		super(configuration);
	}


	public final boolean isTrue(com.bralatix.sdk.sdl.Scope scope) {
		try {
			return scope.getCurrentAttachment().getTractionId().isEntryUnlocked(scope.getContext());
		} catch (NullPointerException e) {
			logMissingObjectWarning(scope, e); }
		  catch(RuntimeException e) { logWarning(scope, e, "Unexpected SDL tag evaluation error"); }
		// This is the result only after an exception was caught and logged. A successful lookup
		// returns its own answer above.
		return false;
	}

} // END CLASS
