/*
 * Prints the current view assembly's section title straight to the output; unlike the page title
 * tags, it takes no "format" attribute.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public class TitleSection extends Tag
{
	public TitleSection(Configuration config) {
		super(config);
	}

	public void eval(Scope scope, PrintWriter out) throws IOException
	{
		out.print(scope.getContext().getViewAssembly().getTitles().getSectionTitle());
	}
}
