package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * Scope-defining tag that matches scope object name 
 * 'historic' in the 'attachment' category
 *
 */
public final class Attachment_Historic extends BooleanTag {

	/**
	 * Regular constructor
	 * 
	 * @param configuration
	 */
	public Attachment_Historic(Configuration configuration) {
		super(configuration);
	}

	/*
	 * Tag overrides
	 */

	@Override
	public boolean isTrue(Scope scope) {
		// Reports whether the attachment is historic; false is passed as the fallback, so a failed
		// lookup reads as not historic.
		return isTrueWithDefaultErrorHandling(scope, () -> scope.getCurrentAttachment().isHistoric(), false);
	}

}
