package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * Tag that matches object name 'valid' in the attachment/first_lock/owner parent path
 *
 */
public final class Attachment_FirstLock_Owner_Valid extends BooleanTag {

	/**
	 * Regular constructor
	 * 
	 * @param configuration
	 */
	public Attachment_FirstLock_Owner_Valid(Configuration configuration) {
		super(configuration);
	}

	/*
	 * Tag overrides
	 */

	@Override
	public boolean isTrue(Scope scope) {
		// Reports the first lock owner's validity; false is passed as the fallback, so a failed
		// lookup reads as not valid.
		return isTrueWithDefaultErrorHandling(scope, () -> scope.getCurrentAttachment().getFirstLock().getOwner().isValid(), false);
	}

}
