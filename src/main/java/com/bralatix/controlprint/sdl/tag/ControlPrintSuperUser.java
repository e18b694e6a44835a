/*
 * Template boolean tag that is true when the current user is a print-control super-user, using the
 * scope-cached answer.
 */
package com.bralatix.controlprint.sdl.tag;

import com.bralatix.controlprint.ControlPrintUtil;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public final class ControlPrintSuperUser extends BooleanTag {

	public ControlPrintSuperUser(final Configuration config) {
		super(config);
	}

	public final boolean isTrue(final Scope scope) {
		return ControlPrintUtil.isSuperUser(scope.getContext());
	}
}
