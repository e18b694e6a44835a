package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Method name: LabelName.getRapidSelectorFormat() Signature:
 * java.lang.String getRapidSelectorFormat()
 * 
 *         This class has been automatically generated from a standard template.
 */
public final class LabelName_RapidSelectorFormat extends Tag
{
	// LabelName
	public LabelName_RapidSelectorFormat(final Configuration config)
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
				// This is the full selector format, distinct from the compact one; the string is
				// written without further processing.
				return scope.getCurrent(LabelName.class).getRapidSelectorFormat();
			}
		});
	}
}
