package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * Method name: Item.exists() Signature: boolean exists()
 * 
 *         This class has been automatically generated from a standard template.
 */
public final class Item_exists extends BooleanTag
{
	public Item_exists(final Configuration config)
	{
		super(config);
	}

	@Override
	public final boolean isTrue(final Scope scope)
	{
		// The trailing false is the value returned when the getter throws, so an error reads as
		// "does not exist".
		return isTrueWithDefaultErrorHandling(scope, new BooleanGetter()
		{
			@Override
			public boolean get() throws Exception
			{
				return scope.getCurrentItem().exists();
			}
		}, false);
	}
}
