/*
 * Boolean tag whose result is the current attachment's isOrIsInProjectShareFolder answer.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public final class Attachment_isorisinprojectsharefolder extends BooleanTag {

	public Attachment_isorisinprojectsharefolder(Configuration configuration) {
		super(configuration);
	}
	
	/**
	 * The lookup sits in a lambda, so it runs only inside the helper's call, and false is passed
	 * as the fallback argument.
	 */
	@Override
	public final boolean isTrue(final Scope scope) {
		return isTrueWithDefaultErrorHandling(scope,
			() -> scope.getCurrentAttachment().isOrIsInProjectShareFolder(),
			false);
	}

}
