package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Method name: Item.getTractionId().getURL() Signature:
 * java.lang.String getURL(com.bralatix.sdk.UrlGenerator)
 * 
 *         This class has been automatically generated from a standard template.
 */
public final class Item_TractionId_URL extends Tag
{
	public Item_TractionId_URL(final Configuration config)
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
				// The current URL generator is read at eval time, so the link follows whatever
				// generator the scope holds when the tag is rendered.
				return scope.getCurrentItem().getTractionId().getURL(scope.getCurrentUrlGenerator());
			}
		});
	}
}
