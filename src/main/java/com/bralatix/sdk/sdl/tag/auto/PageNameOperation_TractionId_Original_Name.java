/*
 * Writes the name of the original traction id behind the current operation's traction id through
 * the inherited non-empty writer helper.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

final public class PageNameOperation_TractionId_Original_Name extends Tag
{
	public PageNameOperation_TractionId_Original_Name(Configuration configuration)
	{
		super(configuration);
	}

	final public void eval(Scope scope, PrintWriter out)
	{
		writeNonEmptyWithDefaultErrorHandling(scope, out, () ->
		{
			// getName already yields text, so the value goes to the helper without any conversion.
			return scope.getCurrent(PageNameOperation.class)
				.getTractionId().getOriginal().getName();
		});
	}
}
