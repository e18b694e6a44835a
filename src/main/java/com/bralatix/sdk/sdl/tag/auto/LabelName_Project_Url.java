package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Method name: LabelName.getProject().getUrl() Signature:
 * java.lang.String getUrl(com.bralatix.sdk.UrlGenerator, java.lang.String) 
 * 
 *         This class has been automatically generated from a standard template.
 */
public final class LabelName_Project_Url extends Tag
{
	// LabelName
	public LabelName_Project_Url(final Configuration config)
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
				// The "type" attribute is optional; when absent, null is passed to getUrl, and the
				// URL generator is the one in the current scope.
				return scope.getCurrent(LabelName.class).getProject().getUrl(scope.getCurrentUrlGenerator(),
					getAttributeValue("type", scope, (String) null));
			}
		});
	}
}
