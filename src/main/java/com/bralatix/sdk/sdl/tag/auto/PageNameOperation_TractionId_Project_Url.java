/*
 * Writes a URL of the project behind the current operation's traction id, passing the scope's URL
 * generator and the tag's type attribute to getUrl.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

final public class PageNameOperation_TractionId_Project_Url extends Tag
{
	public PageNameOperation_TractionId_Project_Url(Configuration configuration)
	{
		super(configuration);
	}

	final public void eval(Scope scope, PrintWriter out)
	{
		writeNonEmptyWithDefaultErrorHandling(scope, out, () ->
		{
			// The type attribute is read with null as the last argument, and its value goes
			// straight to getUrl alongside the generator.
			return scope.getCurrent(PageNameOperation.class)
				.getTractionId().getProject().getUrl(
					scope.getCurrentUrlGenerator(), getAttributeValue("type", scope, null));
		});
	}
}
