package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Method name: Item.printAnchors() Signature:
 * void printAnchors(java.io.PrintWriter)
 * 
 *         This class has been automatically generated from a standard template.
 */
public final class Item_anchors extends Tag
{
	public Item_anchors(final Configuration config)
	{
		super(config);
	}

	@Override
	public final void eval(final Scope scope, final PrintWriter out) throws IOException
	{
		// Unlike the string tags, printAnchors writes to out directly, so anything it writes
		// before an IOException stays in the output.
		runIOOperationWithDefaultErrorHandling(scope, new IOOperation()
		{
			@Override
			public void perform() throws IOException
			{
				scope.getCurrentItem().printAnchors(out);
			}
		});
	}
}
