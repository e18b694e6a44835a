package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Method name: LabelName.getId() Signature: int getId()
 * 
 *         This class has been automatically generated from a standard template.
 */
public final class LabelName_Id extends Tag
{
	// LabelName
	public LabelName_Id(final Configuration config)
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
				// An int id always becomes a non-empty string, so even an id of 0 is written as
				// "0".
				return String.valueOf(scope.getCurrent(LabelName.class).getId());
			}
		});
	}
}
