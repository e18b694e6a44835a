/*
 * Evaluates as true when the current project has members for the scope's context. The status
 * attribute, with a null default, is converted by ObjectsUtil.enumFromString to an
 * ActiveStatusFilter, also with null as the default. The check is given false as its default.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;
import com.bralatix.sdk.util.ActiveStatusFilter;
import com.tractionsoftware.commons.util.ObjectsUtil;

public final class Project_hasmembers extends BooleanTag {
	public Project_hasmembers(Configuration config) {
		super(config);
	}

	@Override
	public boolean isTrue(Scope scope) {
		return isTrueWithDefaultErrorHandling(scope, () -> scope.getCurrentProject().hasMembers(scope.getContext(), ObjectsUtil.enumFromString(ActiveStatusFilter.class, getAttributeValue("status", scope, null), null)), false);
	}
}
