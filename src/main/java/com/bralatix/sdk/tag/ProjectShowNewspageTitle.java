package com.bralatix.sdk.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * <P>Returns true if the current project's settings say to show the newspage title.</P>
 * 
 */
public class ProjectShowNewspageTitle extends BooleanTag {
	
	/**
	 * Constructs the tag
	 * @param config The configuration
	 */
	public ProjectShowNewspageTitle(Configuration config) {
		super(config);
	}

	@Override
	public boolean isTrue(Scope scope) {
		// Falls back to the journal request's project when the scope holds none.
		Project project = ProjectTag.getProjectFromScopeOrJournalRequest(scope);
		// A missing or invalid project reads as false rather than failing.
		if (project == null || !project.isValid()) {
			return false;
		}
		return project.getSettings().getShowNewspageTitle();
	}
}
