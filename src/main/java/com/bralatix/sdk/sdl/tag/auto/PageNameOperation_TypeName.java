/*
 * Writes the type name of the current page-name operation through the inherited non-empty writer
 * helper.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

final public class PageNameOperation_TypeName extends Tag
{
	public PageNameOperation_TypeName(Configuration configuration)
	{
		super(configuration);
	}

	final public void eval(Scope scope, PrintWriter out)
	{
		writeNonEmptyWithDefaultErrorHandling(scope, out, () ->
		{
			// getTypeName returns text directly, so it needs no conversion before the helper gets
			// it.
			return scope.getCurrent(PageNameOperation.class).getTypeName();
		});
	}
}
