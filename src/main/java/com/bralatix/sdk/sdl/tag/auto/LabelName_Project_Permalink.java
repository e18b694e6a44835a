package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Method name: LabelName.getProject().getPermalink() Signature:
 * java.lang.String getPermalink(com.bralatix.sdk.UrlGenerator)
 * 
 *         This class has been automatically generated from a standard template.
 */
public final class LabelName_Project_Permalink extends Tag
{
	// LabelName
	public LabelName_Project_Permalink(final Configuration config)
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
				// The permalink is built with the scope's current URL generator, read at render
				// time; a null project is left to error handling.
				return scope.getCurrent(LabelName.class).getProject().getPermalink(scope.getCurrentUrlGenerator());
			}
		});
	}
}
