/*
 * Supplies the project of the current entry's current published id to the project tag base class,
 * through the inherited object helper with null as its last argument.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.tag.AbstractProjectTag;

public final class Entry_CurrentPublishedId_Project extends AbstractProjectTag {

	public Entry_CurrentPublishedId_Project(Configuration _c_) {
		super(_c_);
	}

	@Override
	protected final Project getProject(Scope s) {
		return getObjectWithDefaultErrorHandling(s, () -> s.getCurrentEntry().getCurrentPublishedId().getProject(), null);
	}

}
