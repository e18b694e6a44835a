package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * Tag that matches object name 'active' in the attachment/first_lock/owner parent path
 *
 */
public final class Attachment_FirstLock_Owner_Active extends BooleanTag {

	/**
	 * Regular constructor
	 * 
	 * @param configuration
	 */
	public Attachment_FirstLock_Owner_Active(Configuration configuration) {
		super(configuration);
	}

	/*
	 * Tag overrides
	 */

	@Override
	public boolean isTrue(Scope scope) {
		// Walks attachment, first lock and owner in that order; false is passed as the fallback if
		// any step of that chain fails.
		return isTrueWithDefaultErrorHandling(scope, () -> scope.getCurrentAttachment().getFirstLock().getOwner().isActive(), false);
	}

}
