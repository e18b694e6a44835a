package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.DateTag;

import java.util.Date;

/**
 * Tag that matches object name 'lastModified' in the attachment category
 *
 */
public final class Attachment_LastModified extends DateTag {

	/**
	 * Regular constructor
	 * 
	 * @param configuration
	 */
	public Attachment_LastModified(Configuration configuration) {
		super(configuration);
	}

	/*
	 * Tag overrides
	 */

	@Override
	protected Date getDate(Scope scope) {
		// Returns the attachment's last modified date for the date tag; null is passed as the
		// fallback when the lookup fails.
		return getObjectWithDefaultErrorHandling(scope, () -> scope.getCurrentAttachment().getLastModified(), null);
	}

}
