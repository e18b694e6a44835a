/*
 * Prints the permalink of the project behind the current item's traction id. eval passes scope,
 * out and an anonymous getter to the inherited write helper, and the helper calls the getter to
 * get the text.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Method name: Item.getTractionId().getProject().getPermalink() Signature:
 * java.lang.String getPermalink(com.bralatix.sdk.UrlGenerator)
 * 
 *         This class has been automatically generated from a standard template.
 */
public final class Item_TractionId_Project_Permalink extends Tag
{
	public Item_TractionId_Project_Permalink(final Configuration config)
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
				// The URL generator is read from the scope when the getter runs, not when the tag
				// is built.
				return scope.getCurrentItem().getTractionId().getProject().getPermalink(scope.getCurrentUrlGenerator());
			}
		});
	}
}
