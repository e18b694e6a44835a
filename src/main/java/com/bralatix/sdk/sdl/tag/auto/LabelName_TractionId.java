/*
 * Prints the current LabelName's traction id as text. An anonymous getter passes it to the
 * inherited write helper.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Method name: LabelName.getTractionId()
 * 
 *         This class has been automatically generated from a standard template.
 */
public final class LabelName_TractionId extends Tag
{
	// LabelName
	public LabelName_TractionId(final Configuration config)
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
				// String.valueOf(Object) turns a null traction id into the string "null" and
				// otherwise uses its toString(), so the getter never returns null.
				return String.valueOf(scope.getCurrent(LabelName.class).getTractionId());
			}
		});
	}
}
