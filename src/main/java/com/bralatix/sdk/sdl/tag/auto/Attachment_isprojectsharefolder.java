/*
 * Boolean tag that reflects the current attachment's isProjectShareFolder answer.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public final class Attachment_isprojectsharefolder extends BooleanTag {

	public Attachment_isprojectsharefolder(Configuration configuration) {
		super(configuration);
	}
	
	/**
	 * The attachment check runs inside the inherited helper through the lambda, and false is
	 * supplied as its fallback argument.
	 */
	@Override
	public final boolean isTrue(final Scope scope) {
		return isTrueWithDefaultErrorHandling(scope,
			() -> scope.getCurrentAttachment().isProjectShareFolder(),
			false);
	}

}
