package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.tag.AbstractProjectTag;

/**
 * The &lt;Label.LabelName.Project&gt; tag provides access to the project of the label name.
 */
public final class Label_LabelName_Project extends AbstractProjectTag {
	public Label_LabelName_Project(final Configuration configuration) {
		super(configuration);
	}

	@Override
	protected final Project getProject(final Scope scope) {
		// A failed lookup yields the null fallback passed here, so the base project tag must
		// accept a null project.
		return getObjectWithDefaultErrorHandling(scope, () -> scope.getCurrentLabel().getLabelName().getProject(), null);
	}
}
