/*
 * Prints the URL of the project behind the current item's traction id. It follows the same path as
 * the permalink tag, but also passes the tag's "type" attribute to getUrl.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Method name: Item.getTractionId().getProject().getUrl() Signature:
 * java.lang.String getUrl(com.bralatix.sdk.UrlGenerator, java.lang.String)
 * 
 *         This class has been automatically generated from a standard template.
 */
public final class Item_TractionId_Project_Url extends Tag
{
	public Item_TractionId_Project_Url(final Configuration config)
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
				// The attribute is read inside getString, so each evaluation uses the scope it was
				// given. The cast makes the null third argument a String.
				return scope.getCurrentItem().getTractionId().getProject()
						.getUrl(scope.getCurrentUrlGenerator(), getAttributeValue("type", scope, (String) null));
			}
		});
	}
}
