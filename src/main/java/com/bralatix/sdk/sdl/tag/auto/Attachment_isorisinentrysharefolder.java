/*
 * Boolean tag whose result is the current attachment's isOrIsInEntryShareFolder answer.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public final class Attachment_isorisinentrysharefolder extends BooleanTag {

	public Attachment_isorisinentrysharefolder(Configuration configuration) {
		super(configuration);
	}
	
	/**
	 * The lambda delays the attachment lookup until the inherited helper calls it, and false is
	 * handed over as the helper's fallback argument.
	 */
	@Override
	public final boolean isTrue(final Scope scope) {
		return isTrueWithDefaultErrorHandling(scope,
			() -> scope.getCurrentAttachment().isOrIsInEntryShareFolder(),
			false);
	}

}
