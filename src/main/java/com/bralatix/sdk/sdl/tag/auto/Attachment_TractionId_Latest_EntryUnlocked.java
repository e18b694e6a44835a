/*
 * Answers a boolean tag with isEntryUnlocked of the latest TractionId, resolved from the current
 * attachment's TractionId in the scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

public final class Attachment_TractionId_Latest_EntryUnlocked extends com.bralatix.sdk.sdl.BooleanTag {
	public Attachment_TractionId_Latest_EntryUnlocked(com.bralatix.sdk.Configuration configuration) {
		super(configuration);
	}


	public final boolean isTrue(com.bralatix.sdk.sdl.Scope scope) {
		try {
			return scope.getCurrentAttachment().getTractionId().getLatest(scope.getContext()).isEntryUnlocked(scope.getContext());
		} catch (NullPointerException e) {
			logMissingObjectWarning(scope, e); }
		  catch(RuntimeException e) { logWarning(scope, e, "Unexpected SDL tag evaluation error"); }
		// This fallback applies after either catch. A successful lookup returns from inside the
		// try.
		return false;
	}

} // END CLASS
