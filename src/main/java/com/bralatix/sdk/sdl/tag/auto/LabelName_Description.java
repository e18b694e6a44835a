package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Method name: LabelName.getDescription() Signature:
 * java.lang.String getDescription(com.bralatix.sdk.JournalRequest)
 * 
 *         This class has been automatically generated from a standard template.
 */
public final class LabelName_Description extends Tag
{
	// LabelName
	public LabelName_Description(final Configuration config)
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
				// The current JournalRequest is passed on, so the description text depends on that
				// request and not only on the LabelName.
				return scope.getCurrent(LabelName.class).getDescription(scope.getCurrentJournalRequest());
			}
		});
	}
}
