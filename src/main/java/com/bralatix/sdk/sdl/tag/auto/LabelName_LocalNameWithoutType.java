package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Method name: LabelName.getLocalNameWithoutType() Signature:
 * java.lang.String getLocalNameWithoutType()
 * 
 *         This class has been automatically generated from a standard template.
 */
public final class LabelName_LocalNameWithoutType extends Tag
{
	// LabelName
	public LabelName_LocalNameWithoutType(final Configuration config)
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
				// Same lookup as the LocalName tag but calls getLocalNameWithoutType; any
				// exception from the lookup goes to the default handling.
				return scope.getCurrent(LabelName.class).getLocalNameWithoutType();
			}
		});
	}
}
