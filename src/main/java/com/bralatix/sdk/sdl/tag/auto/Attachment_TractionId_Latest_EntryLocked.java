/*
 * Answers a boolean tag with isEntryLocked of the latest TractionId, resolved from the current
 * attachment's TractionId in the scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

public final class Attachment_TractionId_Latest_EntryLocked extends com.bralatix.sdk.sdl.BooleanTag {
	public Attachment_TractionId_Latest_EntryLocked(com.bralatix.sdk.Configuration configuration) {
		super(configuration);
	}


	public final boolean isTrue(com.bralatix.sdk.sdl.Scope scope) {
		try {
			return scope.getCurrentAttachment().getTractionId().getLatest(scope.getContext()).isEntryLocked(scope.getContext());
		} catch (NullPointerException e) {
			// A null at any of the three lookups, including getLatest, is logged as a missing
			// object and the tag evaluates to false.
			logMissingObjectWarning(scope, e); }
		  catch(RuntimeException e) { logWarning(scope, e, "Unexpected SDL tag evaluation error"); }
		return false;
	}

} // END CLASS
