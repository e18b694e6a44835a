package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.LabelGroup;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Method name: LabelGroup.getId() Signature: java.lang.String getId()
 * 
 *         This class has been automatically generated from a standard template.
 */
public final class LabelGroup_Id extends Tag
{
	// LabelGroup
	public LabelGroup_Id(final Configuration config)
	{
		super(config);
	}

	@Override
	public final void eval(final Scope scope, final PrintWriter out)
	{
		writeNonEmptyWithDefaultErrorHandling(scope, out, new StringWriterGetter()
		{
			@Override
			public String getString() throws Exception
			{
				// getCurrent(LabelGroup.class) requires a LabelGroup in the scope; if it fails,
				// the helper's default error handling applies to that failure.
				return scope.getCurrent(LabelGroup.class).getId();
			}
		});
	}
}
