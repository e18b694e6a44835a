package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Method name: LabelName.getShortName() Signature:
 * java.lang.String getShortName()
 * 
 *         This class has been automatically generated from a standard template.
 */
public final class LabelName_ShortName extends Tag
{
	// LabelName
	public LabelName_ShortName(final Configuration config)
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
				// The short name is written as returned; a missing LabelName in scope is handled
				// by the default error handling.
				return scope.getCurrent(LabelName.class).getShortName();
			}
		});
	}
}
