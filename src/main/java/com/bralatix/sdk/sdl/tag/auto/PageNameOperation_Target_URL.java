/*
 * Writes the URL of the current operation's target itself, not of its project, built with the
 * scope's current URL generator.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

final public class PageNameOperation_Target_URL extends Tag
{
	public PageNameOperation_Target_URL(Configuration configuration)
	{
		super(configuration);
	}

	final public void eval(Scope scope, PrintWriter out)
	{
		writeNonEmptyWithDefaultErrorHandling(scope, out, () ->
		{
			// Each getter dereferences the previous result, so a null target throws inside the
			// lambda that the helper runs.
			return scope.getCurrent(PageNameOperation.class)
				.getTarget().getURL(scope.getCurrentUrlGenerator());
		});
	}
}
