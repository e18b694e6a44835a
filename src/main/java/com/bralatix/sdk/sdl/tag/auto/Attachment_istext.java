/*
 * Boolean tag that is true when the current attachment reports itself as text.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public final class Attachment_istext extends BooleanTag {

	public Attachment_istext(Configuration configuration) {
		super(configuration);
	}
	
	/**
	 * The lambda defers both the attachment lookup and isText until the helper runs it, and false
	 * is passed as the fallback argument.
	 */
	@Override
	public final boolean isTrue(final Scope scope) {
		return isTrueWithDefaultErrorHandling(scope,
			() -> scope.getCurrentAttachment().isText(),
			false);
	}

}
