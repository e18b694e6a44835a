package com.bralatix.sdk.view.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.SimpleIteratorLoopTag;
import com.bralatix.sdk.tag.LabelNameTag;

import tsi.admin.NewspageInfo;

/**
 * Iterates over LabelName objects pointed to by the newspage category set from project's Newspage Info 
 * Sets CurrentLabelName to current LabelName
 * 
 * @see NewspageInfo
 */
@Deprecated
public class ProjectSettingsNewspageLabels extends
		SimpleIteratorLoopTag<LabelName> {

	public ProjectSettingsNewspageLabels(Configuration config) {
		super(config);
	}
	
	/**
	 * Falls back to the project of the current journal request when the scope has no current
	 * project, so the loop always has a project to read the newspage labels from.
	 */
	protected final Iterable<? extends LabelName> getValues(Scope scope, Scope local) {
	    Project project = scope.getCurrentProject();
        if(project == null) {
            // No current project set, so take the project from the journal request
            project = scope.getCurrentJournalRequest().getProject();
        }
		return NewspageInfo.getInstance(project).getNewspageLabels();
	}

	@Override
	protected void modifyScope(Scope scope, Iterable<? extends LabelName> values, LabelName value, int loops) {
		LabelNameTag.setCurrentLabelName(scope, value);
	}
}
