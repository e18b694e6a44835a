/*
 * Boolean template tag reporting whether the project of the current entry's previous version id is
 * active.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * Implementation of {@link com.bralatix.sdk.Project#isActive()}.
 *
 */
public final class Entry_PreviousVersionId_Project_Active extends BooleanTag{
	public Entry_PreviousVersionId_Project_Active(Configuration defaultConfig){
		super(defaultConfig);
	}

	/**
	 * The three-step chain runs inside the lambda, so a null id or project fails within the
	 * helper; false is its third argument.
	 */
	public final boolean isTrue(Scope scope)
	{
		return isTrueWithDefaultErrorHandling(scope, () -> scope.getCurrentEntry().getPreviousVersionId().getProject().isActive(), false);
	}
}
