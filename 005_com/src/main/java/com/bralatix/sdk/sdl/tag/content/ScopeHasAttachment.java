/*
 * Gives ScopeHasCurrent the scope's current attachment, taken from getCurrentAttachment, as the
 * value it checks for.
 */
package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Attachment;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.ScopeHasCurrent;

public final class ScopeHasAttachment extends ScopeHasCurrent<Attachment> {
	@Override
	protected final Attachment getCurrent(Scope scope) {
		return scope.getCurrentAttachment();
	}
}
