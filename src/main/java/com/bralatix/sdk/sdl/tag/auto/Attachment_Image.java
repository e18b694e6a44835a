package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * Scope-defining tag that matches scope object name 
 * 'image' in the 'attachment' category
 *
 */
public final class Attachment_Image extends BooleanTag {

	/**
	 * Regular constructor
	 * 
	 * @param configuration
	 */
	public Attachment_Image(Configuration configuration) {
		super(configuration);
	}

	/*
	 * Tag overrides
	 */

	@Override
	public boolean isTrue(Scope scope) {
		// Reports whether the attachment is an image; false is passed as the fallback when the
		// lookup of the current attachment fails.
		return isTrueWithDefaultErrorHandling(scope, () -> scope.getCurrentAttachment().isImage(), false);
	}

}
