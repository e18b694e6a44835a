/*
 * Writes the permalink of the project behind the current operation's traction id, built with the
 * scope's current URL generator, through the inherited writer helper.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

final public class PageNameOperation_TractionId_Project_Permalink extends Tag
{
	public PageNameOperation_TractionId_Project_Permalink(Configuration configuration)
	{
		super(configuration);
	}

	final public void eval(Scope scope, PrintWriter out)
	{
		writeNonEmptyWithDefaultErrorHandling(scope, out, () ->
		{
			// The generator is read from the scope on each evaluation, so links follow whichever
			// generator is current at that moment.
			return scope.getCurrent(PageNameOperation.class)
				.getTractionId().getProject().getPermalink(scope.getCurrentUrlGenerator());
		});
	}
}
