package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Method name: LabelName.getDisplayName() Signature:
 * java.lang.String getDisplayName(com.bralatix.sdk.JournalRequest)
 * 
 *         This class has been automatically generated from a standard template.
 */
public final class LabelName_DisplayName extends Tag
{
	// LabelName
	public LabelName_DisplayName(final Configuration config)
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
				// Like the description, the display name is resolved against the scope's current
				// JournalRequest, so two requests may render different text for one label.
				return scope.getCurrent(LabelName.class).getDisplayName(scope.getCurrentJournalRequest());
			}
		});
	}
}
