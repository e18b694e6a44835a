package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Method name: LabelName.getProject().getDisplayName() Signature:
 * java.lang.String getDisplayName()
 * 
 *         This class has been automatically generated from a standard template.
 */
public final class LabelName_Project_DisplayName extends Tag
{
	// LabelName
	public LabelName_Project_DisplayName(final Configuration config)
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
				// If getProject returns null the call throws inside the getter, and the helper's
				// error handling decides what is written.
				return scope.getCurrent(LabelName.class).getProject().getDisplayName();
			}
		});
	}
}
