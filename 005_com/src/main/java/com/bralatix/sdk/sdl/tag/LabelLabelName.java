/*
 * Scope condition that is true when a current label exists. In that case it also sets the label's
 * name as the current label name, so the children can use the label-name tags.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Label;
import com.bralatix.sdk.sdl.BooleanScopeTag;
import com.bralatix.sdk.sdl.Scope;

public class LabelLabelName extends BooleanScopeTag
{
	public LabelLabelName(Configuration config)
	{
		super(config);
	}

	public boolean isTrue(Scope scope)
	{
		Label label = scope.getCurrentLabel();
		if (label == null)
		{
			return false;
		}

		LabelNameTag.setCurrentLabelName(scope, label.getLabelName());
		return true;
	}
}
