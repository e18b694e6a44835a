/*
 * Boolean tag that is true when the current attachment reports itself as plain text.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public final class Attachment_isplaintext extends BooleanTag {

	public Attachment_isplaintext(Configuration configuration) {
		super(configuration);
	}
	
	/**
	 * getCurrentAttachment() is called lazily from within the helper, and false is the fallback
	 * argument passed alongside.
	 */
	@Override
	public final boolean isTrue(final Scope scope) {
		return isTrueWithDefaultErrorHandling(scope,
			() -> scope.getCurrentAttachment().isPlainText(),
			false);
	}

}
