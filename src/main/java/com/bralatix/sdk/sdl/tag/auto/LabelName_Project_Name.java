package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Method name: LabelName.getProject().getName() Signature:
 * java.lang.String getName()
 * 
 *         This class has been automatically generated from a standard template.
 */
public final class LabelName_Project_Name extends Tag
{
	// LabelName
	public LabelName_Project_Name(final Configuration config)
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
				// This returns the project's name, not the LabelName's own name; a null project
				// fails inside the getter.
				return scope.getCurrent(LabelName.class).getProject().getName();
			}
		});
	}
}
