package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Method name: LabelName.getTractionId().getName() Signature:
 * java.lang.String getName()
 * 
 *         This class has been automatically generated from a standard template.
 */
public final class LabelName_TractionId_Name extends Tag
{
	// LabelName
	public LabelName_TractionId_Name(final Configuration config)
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
				// Unlike the Fqid tag, there is no String.valueOf here, so a null name reaches the
				// non-empty writer as null.
				return scope.getCurrent(LabelName.class).getTractionId().getName();
			}
		});
	}
}
