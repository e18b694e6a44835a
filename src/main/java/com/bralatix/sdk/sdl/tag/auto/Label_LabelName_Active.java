package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * The &lt;Label.LabelName.Active&gt; tag provides access to the active status of the label name.
 */
public final class Label_LabelName_Active extends BooleanTag {
	public Label_LabelName_Active(final Configuration configuration) {
		super(configuration);
	}

	@Override
	public final boolean isTrue(final Scope scope) {
		// The lookup runs inside the lambda so the default error handling covers it; false is the
		// fallback value passed for a failed lookup.
		return isTrueWithDefaultErrorHandling(scope, () -> scope.getCurrentLabel().getLabelName().isActive(), false);
	}
}
