package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Method name: LabelName.getTractionId().getEntry() Signature:
 * int getEntry()
 * 
 *         This class has been automatically generated from a standard template.
 */
public final class LabelName_TractionId_Entry extends Tag
{
	// LabelName
	public LabelName_TractionId_Entry(final Configuration config)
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
				// The int entry always converts to a non-empty string, so 0 prints "0"; a null
				// TractionId throws inside the getter.
				return String.valueOf(scope.getCurrent(LabelName.class).getTractionId().getEntry());
			}
		});
	}
}
