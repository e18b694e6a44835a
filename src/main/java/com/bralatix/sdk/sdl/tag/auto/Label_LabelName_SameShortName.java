package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * The &lt;Label.LabelName.SameShortName&gt; tag checks whether the label name has the short name given by the shortName attribute.
 */
public final class Label_LabelName_SameShortName extends BooleanTag {
	public Label_LabelName_SameShortName(final Configuration configuration) {
		super(configuration);
	}

	@Override
	public final boolean isTrue(final Scope scope) {
		// The shortName attribute is null when absent and is passed unchanged to isSameShortName;
		// a failure yields the false fallback.
		return isTrueWithDefaultErrorHandling(scope, () -> scope.getCurrentLabel().getLabelName().isSameShortName(getAttributeValue("shortName", scope, null)), false);
	}
}
