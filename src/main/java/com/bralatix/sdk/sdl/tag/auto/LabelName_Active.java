package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * Method name: LabelName.isActive() Signature: boolean isActive()
 * 
 *         This class has been automatically generated from a standard template.
 */
public final class LabelName_Active extends BooleanTag
{
	// LabelName
	public LabelName_Active(final Configuration config)
	{
		super(config);
	}

	@Override
	public final boolean isTrue(final Scope scope)
	{
		return isTrueWithDefaultErrorHandling(scope, new BooleanGetter()
		{
			@Override
			public boolean get() throws Exception
			{
				// If the scope has no current LabelName or isActive throws, the tag evaluates to
				// the false default given below.
				return scope.getCurrent(LabelName.class).isActive();
			}
		}, false);
	}
}
