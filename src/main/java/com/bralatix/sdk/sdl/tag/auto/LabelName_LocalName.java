package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Method name: LabelName.getLocalName() Signature: java.lang.String
 * getLocalName()
 * 
 *         This class has been automatically generated from a standard template.
 */
public final class LabelName_LocalName extends Tag
{
	// LabelName
	public LabelName_LocalName(final Configuration config)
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
				// No request or generator is passed; the local name depends only on the current
				// LabelName held in the scope.
				return scope.getCurrent(LabelName.class).getLocalName();
			}
		});
	}
}
