/*
 * Writes the id of the original traction id behind the current operation's traction id, converted
 * to text, through the inherited writer helper.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

final public class PageNameOperation_TractionId_Original_Id extends Tag
{
	public PageNameOperation_TractionId_Original_Id(Configuration configuration)
	{
		super(configuration);
	}

	final public void eval(Scope scope, PrintWriter out)
	{
		writeNonEmptyWithDefaultErrorHandling(scope, out, () ->
		{
			// String.valueOf wraps the value because the lambda must hand text back to the helper.
			return String.valueOf(scope.getCurrent(PageNameOperation.class)
				.getTractionId().getOriginal().getId());
		});
	}
}
