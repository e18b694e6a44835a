/*
 * Writes the display name of the project behind the current operation's traction id through the
 * inherited non-empty writer helper.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

final public class PageNameOperation_TractionId_Project_DisplayName extends Tag
{
	public PageNameOperation_TractionId_Project_DisplayName(Configuration configuration)
	{
		super(configuration);
	}

	final public void eval(Scope scope, PrintWriter out)
	{
		writeNonEmptyWithDefaultErrorHandling(scope, out, () ->
		{
			// getDisplayName returns text directly, so no String.valueOf conversion is needed
			// before the helper writes it.
			return scope.getCurrent(PageNameOperation.class)
				.getTractionId().getProject().getDisplayName();
		});
	}
}
