package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.LabelGroup;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Method name: LabelGroup.getName() Signature: java.lang.String getName()
 * 
 *         This class has been automatically generated from a standard template.
 */
public final class LabelGroup_Name extends Tag
{
	// LabelGroup
	public LabelGroup_Name(final Configuration config)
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
				// The name is handed to the non-empty writer as is; this tag neither formats nor
				// escapes it, and a failed scope lookup goes to the helper.
				return scope.getCurrent(LabelGroup.class).getName();
			}
		});
	}
}
