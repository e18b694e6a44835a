/*
 * Resolves the project of the current label name's traction id for the project tag base class by
 * overriding its getProject method.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.tag.AbstractProjectTag;

/**
 * The &lt;Label.LabelName.TractionId.Project&gt; tag provides access to the project of the traction id.
 */
public final class Label_LabelName_TractionId_Project extends AbstractProjectTag {
	public Label_LabelName_TractionId_Project(final Configuration configuration) {
		super(configuration);
	}

	@Override
	protected final Project getProject(final Scope scope) {
		// The chain runs inside the helper's lambda with null as the helper's last argument, and
		// whatever the helper returns is passed back unchanged as the Project.
		return getObjectWithDefaultErrorHandling(scope, () -> scope.getCurrentLabel().getLabelName().getTractionId().getProject(), null);
	}
}
