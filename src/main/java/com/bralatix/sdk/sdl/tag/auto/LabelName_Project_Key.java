package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Method name: LabelName.getProject().getKey() Signature:
 * java.lang.String getKey()
 * 
 *         This class has been automatically generated from a standard template.
 */
public final class LabelName_Project_Key extends Tag
{
	// LabelName
	public LabelName_Project_Key(final Configuration config)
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
				// The project key is written as returned; a null project fails inside the getter
				// and is handled by the helper.
				return scope.getCurrent(LabelName.class).getProject().getKey();
			}
		});
	}
}
