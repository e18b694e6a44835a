package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * Method name: Item.hasReferences() Signature: boolean hasReferences()
 * 
 *         This class has been automatically generated from a standard template.
 */
public final class Item_hasreferences extends BooleanTag
{
	public Item_hasreferences(final Configuration config)
	{
		super(config);
	}

	@Override
	public final boolean isTrue(final Scope scope)
	{
		// When hasReferences or getCurrentItem throws, the tag falls back to the false passed
		// below instead of raising the error.
		return isTrueWithDefaultErrorHandling(scope, new BooleanGetter()
		{
			@Override
			public boolean get() throws Exception
			{
				return scope.getCurrentItem().hasReferences();
			}
		}, false);
	}
}
