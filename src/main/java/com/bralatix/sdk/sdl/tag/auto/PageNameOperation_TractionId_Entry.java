/*
 * Writes the entry part of the current operation's traction id, converted to text, through the
 * inherited non-empty writer helper.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

final public class PageNameOperation_TractionId_Entry extends Tag
{
	public PageNameOperation_TractionId_Entry(Configuration configuration)
	{
		super(configuration);
	}

	final public void eval(Scope scope, PrintWriter out)
	{
		writeNonEmptyWithDefaultErrorHandling(scope, out, () ->
		{
			// The entry is reached in two steps from the operation, and String.valueOf makes text
			// of it.
			return String.valueOf(scope.getCurrent(PageNameOperation.class)
				.getTractionId().getEntry());
		});
	}
}
