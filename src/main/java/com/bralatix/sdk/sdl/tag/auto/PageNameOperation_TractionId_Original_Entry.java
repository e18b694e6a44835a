/*
 * Writes the entry of the original traction id behind the current operation's traction id,
 * converted to text, through the inherited writer helper.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

final public class PageNameOperation_TractionId_Original_Entry extends Tag
{
	public PageNameOperation_TractionId_Original_Entry(Configuration configuration)
	{
		super(configuration);
	}

	final public void eval(Scope scope, PrintWriter out)
	{
		writeNonEmptyWithDefaultErrorHandling(scope, out, () ->
		{
			// Three getters in a row each dereference the previous result, so a null at any step
			// throws inside the lambda.
			return String.valueOf(scope.getCurrent(PageNameOperation.class)
				.getTractionId().getOriginal().getEntry());
		});
	}
}
