package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * Scope-defining tag that matches scope object name 
 * 'entryUnlocked' in the 'attachment' category
 *
 */
public final class Attachment_EntryUnlocked extends BooleanTag {

	/**
	 * Regular constructor
	 * 
	 * @param configuration
	 */
	public Attachment_EntryUnlocked(Configuration configuration) {
		super(configuration);
	}

	/*
	 * Tag overrides
	 */

	@Override
	public boolean isTrue(Scope scope) {
		// The lookup runs inside the helper, and false is the value passed as the fallback, so a
		// failed attachment lookup reads as not unlocked.
		return isTrueWithDefaultErrorHandling(scope, () -> scope.getCurrentAttachment().isEntryUnlocked(), false);
	}

}
