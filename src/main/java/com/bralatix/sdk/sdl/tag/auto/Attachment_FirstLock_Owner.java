package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.User;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.tag.AbstractUserTag;

/**
 * Scope-defining tag that matches scope object 
 * attachment/first_lock/owner with the current user
 *
 */
public final class Attachment_FirstLock_Owner extends AbstractUserTag {

	/**
	 * Regular constructor
	 * 
	 * @param configuration
	 */
	public Attachment_FirstLock_Owner(Configuration configuration) {
		super(configuration);
	}

	/*
	 * Tag overrides
	 */

	@Override
	protected User getUser(Scope scope) {
		// Returns the first lock's owner for the user tag to work with; null is passed as the
		// fallback when the chain through the first lock fails.
		return getObjectWithDefaultErrorHandling(scope, () -> scope.getCurrentAttachment().getFirstLock().getOwner(), null);
	}

}
