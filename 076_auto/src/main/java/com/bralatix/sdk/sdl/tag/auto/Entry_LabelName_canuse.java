package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/** Tag to determine if user can use the current entry label name. */
public final class Entry_LabelName_canuse extends BooleanTag {
	@Override
	public final boolean isTrue(final Scope scope) {
		try {
			// The check is against the scope's context, so the result depends on who is
			// evaluating.
			return scope.getCurrentEntry().getLabelName().canUse(scope.getContext());
		} catch (NullPointerException ex) {
			logMissingObjectWarning(scope, ex);
		} catch (RuntimeException ex) {
			logWarning(scope, ex, "Unexpected SDL tag evaluation error");
		}
		// A missing entry or label name reads as "cannot use".
		return false;
	}
}
