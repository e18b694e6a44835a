package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * Tag that matches object name 'active' in the attachment/last_modified_by parent path
 *
 */
public final class Attachment_LastModifiedBy_Active extends BooleanTag {

	/**
	 * Regular constructor
	 * 
	 * @param configuration
	 */
	public Attachment_LastModifiedBy_Active(Configuration configuration) {
		super(configuration);
	}

	/*
	 * Tag overrides
	 */

	@Override
	public boolean isTrue(Scope scope) {
		// Reads through the last modifying user to its active flag; false is passed as the
		// fallback if either step of the chain fails.
		return isTrueWithDefaultErrorHandling(scope, () -> scope.getCurrentAttachment().getLastModifiedBy().isActive(), false);
	}

}
