/*
 * Writes the permalink of the current page-name operation's target project through the inherited
 * non-empty writer helper, building the link with the scope's current URL generator.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

final public class PageNameOperation_Target_Project_Permalink extends Tag
{
	public PageNameOperation_Target_Project_Permalink(Configuration configuration)
	{
		super(configuration);
	}

	final public void eval(Scope scope, PrintWriter out)
	{
		writeNonEmptyWithDefaultErrorHandling(scope, out, () ->
		{
			// The operation is fetched from the scope by class on each evaluation, since the tag
			// keeps no state of its own.
			return scope.getCurrent(PageNameOperation.class)
				.getTarget().getProject().getPermalink(scope.getCurrentUrlGenerator());
		});
	}
}
