/*
 * Supplies the project named by the current entry's previous version id to the AbstractProjectTag
 * base class.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.tag.AbstractProjectTag;

/**
 * Implementation of {@link com.bralatix.sdk.Entry#getPreviousVersionId()}.
 *
 */
public final class Entry_PreviousVersionId_Project extends AbstractProjectTag{
	public Entry_PreviousVersionId_Project(Configuration defaultConfig){
		super(defaultConfig);
	}

	/**
	 * The project is resolved through two calls inside the lambda, so a missing id throws within
	 * the helper; null is the helper's third argument, matching the Project return type.
	 */
	protected final Project getProject(Scope scope)
	{
		return getObjectWithDefaultErrorHandling(scope, () -> scope.getCurrentEntry().getPreviousVersionId().getProject(), null);
	}
}
