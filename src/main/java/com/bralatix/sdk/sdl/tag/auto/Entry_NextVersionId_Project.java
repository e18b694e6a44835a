/*
 * Resolves the project of the current entry's next-version id and gives it to AbstractProjectTag
 * as the project this tag acts on.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.tag.AbstractProjectTag;

/**
 * Description of the SDL Tag "entry.nextversionid.project".
 * 
 */

public final class Entry_NextVersionId_Project extends AbstractProjectTag {

	public Entry_NextVersionId_Project(Configuration configuration) {
		super(configuration);
	}

	@Override
	protected final Project getProject(Scope scope) {
		// Both steps of the chain run inside the lambda, so a null at either step throws there;
		// null is the third argument.
		return getObjectWithDefaultErrorHandling(
				scope,
				() -> scope.getCurrentEntry().getNextVersionId().getProject(),
				null);
	}

}
