/*
 * Finds the Project for this tag and passes its last modification date, wrapped as a UTC display
 * date, to the AbstractDateTag base; when no Project or no date is found, it returns null.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.UTCDisplayDate;
import com.bralatix.sdk.sdl.AbstractDateTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.SimplestUTCDisplayDate;

import java.util.Date;
import com.bralatix.sdk.tag.ProjectTag;

public final class ProjectLastModificationDate extends AbstractDateTag {
	public ProjectLastModificationDate(Configuration config) {
		super(config);
	}

	
	@Override
	protected final UTCDisplayDate getUTCDisplayDate(final Scope scope) {
		final Project project = ProjectTag.getDefaultProject(this, scope);
		if (project == null) {
			// A missing Project is logged before returning null.
			logMissingObjectWarning(scope, Project.class, "No Project was identified by tag attributes, no Project was in scope, and no single Project was available from the current CJournalRequest.");
			return null;
		}
		
		final Date date = project.getLastModificationDate(scope.getContext());
		// A missing date returns null without logging.
		if (date == null) return null;
		
		return SimplestUTCDisplayDate.createDefaultInstance(date);
	}
}
