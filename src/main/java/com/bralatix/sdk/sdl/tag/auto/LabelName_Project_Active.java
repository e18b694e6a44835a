package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * Method name: LabelName.getProject().isActive() Signature:
 * boolean isActive()
 * 
 *         This class has been automatically generated from a standard template.
 */
public final class LabelName_Project_Active extends BooleanTag
{
	// LabelName
	public LabelName_Project_Active(final Configuration config)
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
				// A null project from getProject throws inside the getter, which is then turned
				// into the false default rather than raised.
				return scope.getCurrent(LabelName.class).getProject().isActive();
			}
		}, false);
	}
}
