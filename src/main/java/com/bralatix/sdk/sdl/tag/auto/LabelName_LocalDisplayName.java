package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Method name: LabelName.getLocalDisplayName() Signature:
 * java.lang.String getLocalDisplayName(com.bralatix.sdk.JournalRequest)
 * 
 *         This class has been automatically generated from a standard template.
 */
public final class LabelName_LocalDisplayName extends Tag
{
	// LabelName
	public LabelName_LocalDisplayName(final Configuration config)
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
				// Uses the current JournalRequest like DisplayName, but calls the local variant; a
				// failure in either lookup goes to the default handling.
				return scope.getCurrent(LabelName.class).getLocalDisplayName(scope.getCurrentJournalRequest());
			}
		});
	}
}
