/*
 * Writes the original traction id, reached through getOriginal on the current operation's traction
 * id, as text through the inherited writer helper.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

final public class PageNameOperation_TractionId_Original extends Tag
{
	public PageNameOperation_TractionId_Original(Configuration configuration)
	{
		super(configuration);
	}

	final public void eval(Scope scope, PrintWriter out)
	{
		writeNonEmptyWithDefaultErrorHandling(scope, out, () ->
		{
			// String.valueOf is needed because the original is an object, not the text the helper
			// expects.
			return String.valueOf(scope.getCurrent(PageNameOperation.class)
				.getTractionId().getOriginal());
		});
	}
}
