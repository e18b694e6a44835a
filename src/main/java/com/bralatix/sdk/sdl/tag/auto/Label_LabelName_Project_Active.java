package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * The &lt;Label.LabelName.Project.Active&gt; tag provides access to the active status of the project.
 */
public final class Label_LabelName_Project_Active extends BooleanTag {
	public Label_LabelName_Project_Active(final Configuration configuration) {
		super(configuration);
	}

	@Override
	public final boolean isTrue(final Scope scope) {
		// The chain reaches through the project; a failure at any step yields the false fallback
		// instead of propagating.
		return isTrueWithDefaultErrorHandling(scope, () -> scope.getCurrentLabel().getLabelName().getProject().isActive(), false);
	}
}
