package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.User;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.tag.AbstractUserTag;

/**
 * Scope-defining tag that matches scope object 
 * attachment/last_modified_by with the current user
 *
 */
public final class Attachment_LastModifiedBy extends AbstractUserTag {

	/**
	 * Regular constructor
	 * 
	 * @param configuration
	 */
	public Attachment_LastModifiedBy(Configuration configuration) {
		super(configuration);
	}

	/*
	 * Tag overrides
	 */

	@Override
	protected User getUser(Scope scope) {
		// Returns the last modifying user for the user tag to work with; null is passed as the
		// fallback when the lookup fails.
		return getObjectWithDefaultErrorHandling(scope, () -> scope.getCurrentAttachment().getLastModifiedBy(), null);
	}

}
