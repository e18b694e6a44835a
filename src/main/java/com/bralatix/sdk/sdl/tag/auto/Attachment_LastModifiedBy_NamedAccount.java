package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * Tag that matches object name 'namedAccount' in the attachment/last_modified_by parent path
 *
 */
public final class Attachment_LastModifiedBy_NamedAccount extends BooleanTag {

	/**
	 * Regular constructor
	 * 
	 * @param configuration
	 */
	public Attachment_LastModifiedBy_NamedAccount(Configuration configuration) {
		super(configuration);
	}

	/*
	 * Tag overrides
	 */

	@Override
	public boolean isTrue(Scope scope) {
		// Reports whether the last modifying user is a named account; false is passed as the
		// fallback when the lookup fails.
		return isTrueWithDefaultErrorHandling(scope, () -> scope.getCurrentAttachment().getLastModifiedBy().isNamedAccount(), false);
	}

}
