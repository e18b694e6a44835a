package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Method name: LabelName.getTractionId().getId() Signature: int
 * getId()
 * 
 *         This class has been automatically generated from a standard template.
 */
public final class LabelName_TractionId_Id extends Tag
{
	// LabelName
	public LabelName_TractionId_Id(final Configuration config)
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
				// The int id always gives text such as "0" or "42"; only a failed lookup leaves
				// the output to error handling.
				return String.valueOf(scope.getCurrent(LabelName.class).getTractionId().getId());
			}
		});
	}
}
