/*
 * Condition tag that is true only when the scope has a current label and that label has an icon.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public class LabelIcon extends BooleanTag
{
	public LabelIcon(Configuration config)
	{
		super(config);
	}

	public boolean isTrue(Scope scope)
	{
		return (scope.getCurrentLabel() != null && scope.getCurrentLabel().getIcon() != null);
	}
}
