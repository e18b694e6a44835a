/*
 * Evaluates, as a boolean tag condition, whether the scope's current attachment supports
 * check-out.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public final class Attachment_CheckOutSupported extends BooleanTag {

	public Attachment_CheckOutSupported(Configuration configuration) {
		super(configuration);
	}

	@Override
	public final boolean isTrue(Scope scope) {
		// Only the attachment lookup and isCheckOutSupported run in the supplier, and false
		// follows as the helper's last argument.
		return isTrueWithDefaultErrorHandling(scope, () -> scope
			.getCurrentAttachment()
			.isCheckOutSupported(),
		false);
	}
}
