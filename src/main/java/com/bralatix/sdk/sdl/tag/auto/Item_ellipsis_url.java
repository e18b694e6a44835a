package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Method name: Item.getEllipsisUrl() Signature:
 * java.lang.String getEllipsisUrl(com.bralatix.sdk.UrlGenerator)
 * 
 *         This class has been automatically generated from a standard template.
 */
public final class Item_ellipsis_url extends Tag
{
	public Item_ellipsis_url(final Configuration config)
	{
		super(config);
	}

	@Override
	public final void eval(final Scope scope, final PrintWriter out)
	{
		writeNonEmptyWithDefaultErrorHandling(scope, out, new StringWriterGetter()
		{
			@Override
			public String getString() throws Exception
			{
				// This runs inside the getter, so a missing current item or a failing
				// getEllipsisUrl is handled by the helper, not by the caller.
				return scope.getCurrentItem().getEllipsisUrl(scope.getCurrentUrlGenerator());
			}
		});
	}
}
