package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * Method name: LabelName.isSameShortName() Signature:
 * boolean isSameShortName(java.lang.String)
 * 
 *         This class has been automatically generated from a standard template.
 */
public final class LabelName_SameShortName extends BooleanTag
{
	// LabelName
	public LabelName_SameShortName(final Configuration config)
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
				// An absent "shortName" attribute passes null to isSameShortName; any exception,
				// including from that call, makes the tag evaluate to false.
				return scope.getCurrent(LabelName.class).isSameShortName(getAttributeValue("shortName", scope, (String) null));
			}
		}, false);
	}
}
