package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.DateTag;

import java.util.Date;

/**
 * Tag that matches object name 'expiration' in the attachment/first_lock parent path
 *
 */
public final class Attachment_FirstLock_Expiration extends DateTag {

	/**
	 * Regular constructor
	 * 
	 * @param configuration
	 */
	public Attachment_FirstLock_Expiration(Configuration configuration) {
		super(configuration);
	}

	/*
	 * Tag overrides
	 */

	@Override
	protected Date getDate(Scope scope) {
		// The chain reads the first lock before its expiration; null is passed as the fallback
		// date for when the lookup fails.
		return getObjectWithDefaultErrorHandling(scope, () -> scope.getCurrentAttachment().getFirstLock().getExpiration(), null);
	}

}
