package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * Scope-defining tag that matches scope object name 
 * 'hidden' in the 'attachment' category
 *
 */
public final class Attachment_Hidden extends BooleanTag {

	/**
	 * Regular constructor
	 * 
	 * @param configuration
	 */
	public Attachment_Hidden(Configuration configuration) {
		super(configuration);
	}

	/*
	 * Tag overrides
	 */

	@Override
	public boolean isTrue(Scope scope) {
		// Reports whether the attachment is hidden; false is passed as the fallback when the
		// current attachment lookup fails.
		return isTrueWithDefaultErrorHandling(scope, () -> scope.getCurrentAttachment().isHidden(), false);
	}

}
