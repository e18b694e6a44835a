/*
 * Writes the key of the project behind the current operation's traction id through the inherited
 * non-empty writer helper.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

final public class PageNameOperation_TractionId_Project_Key extends Tag
{
	public PageNameOperation_TractionId_Project_Key(Configuration configuration)
	{
		super(configuration);
	}

	final public void eval(Scope scope, PrintWriter out)
	{
		writeNonEmptyWithDefaultErrorHandling(scope, out, () ->
		{
			// getKey returns text, so it reaches the helper as is, with no conversion.
			return scope.getCurrent(PageNameOperation.class)
				.getTractionId().getProject().getKey();
		});
	}
}
