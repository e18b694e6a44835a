package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Method name: LabelName.getCompactRapidSelectorFormat() Signature:
 * java.lang.String getCompactRapidSelectorFormat()
 * 
 *         This class has been automatically generated from a standard template.
 */
public final class LabelName_CompactRapidSelectorFormat extends Tag
{
	// LabelName
	public LabelName_CompactRapidSelectorFormat(final Configuration config)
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
				// The compact format string goes to the same non-empty writer as the full format
				// tag; only the LabelName method called differs between the two.
				return scope.getCurrent(LabelName.class).getCompactRapidSelectorFormat();
			}
		});
	}
}
