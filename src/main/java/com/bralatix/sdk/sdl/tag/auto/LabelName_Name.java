package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Method name: LabelName.getName() Signature: java.lang.String
 * getName()
 * 
 *         This class has been automatically generated from a standard template.
 */
public final class LabelName_Name extends Tag
{
	// LabelName
	public LabelName_Name(final Configuration config)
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
				// The plain name is written through the non-empty writer; a missing LabelName in
				// the scope is handled there, not thrown.
				return scope.getCurrent(LabelName.class).getName();
			}
		});
	}
}
