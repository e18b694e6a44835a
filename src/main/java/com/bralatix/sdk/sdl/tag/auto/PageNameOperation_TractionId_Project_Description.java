/*
 * Writes the description of the project behind the current operation's traction id, fetched with
 * the scope's context, through the inherited non-empty writer helper.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

final public class PageNameOperation_TractionId_Project_Description extends Tag
{
	public PageNameOperation_TractionId_Project_Description(Configuration configuration)
	{
		super(configuration);
	}

	final public void eval(Scope scope, PrintWriter out)
	{
		writeNonEmptyWithDefaultErrorHandling(scope, out, () ->
		{
			// getDescription takes the scope's context rather than a URL generator, unlike the URL
			// and permalink tags.
			return scope.getCurrent(PageNameOperation.class)
				.getTractionId().getProject().getDescription(scope.getContext());
		});
	}
}
