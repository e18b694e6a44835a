package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * The &lt;Label.LabelName.TractionId.Project.Active&gt; tag provides access to the active status of the traction id project.
 */
public final class Label_LabelName_TractionId_Project_Active extends BooleanTag {
	public Label_LabelName_TractionId_Project_Active(final Configuration configuration) {
		super(configuration);
	}

	@Override
	public final boolean isTrue(final Scope scope) {
		// This checks the traction id's project rather than the label name's project; a failure
		// anywhere in the chain yields false.
		return isTrueWithDefaultErrorHandling(scope, () -> scope.getCurrentLabel().getLabelName().getTractionId().getProject().isActive(), false);
	}
}
