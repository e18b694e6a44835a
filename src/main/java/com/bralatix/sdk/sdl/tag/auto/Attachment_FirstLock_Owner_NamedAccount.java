package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * Tag that matches object name 'namedAccount' in the attachment/first_lock/owner parent path
 *
 */
public final class Attachment_FirstLock_Owner_NamedAccount extends BooleanTag {

	/**
	 * Regular constructor
	 * 
	 * @param configuration
	 */
	public Attachment_FirstLock_Owner_NamedAccount(Configuration configuration) {
		super(configuration);
	}

	/*
	 * Tag overrides
	 */

	@Override
	public boolean isTrue(Scope scope) {
		// Reports whether the first lock owner is a named account; false is passed as the fallback
		// when the lookup chain fails.
		return isTrueWithDefaultErrorHandling(scope, () -> scope.getCurrentAttachment().getFirstLock().getOwner().isNamedAccount(), false);
	}

}
