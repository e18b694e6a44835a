/*
 * Prints the page description held by the current view assembly's titles, in the format given by
 * the "format" attribute, or "text" when absent, through write_if_not_null.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public class TitlePageDescription extends Tag
{
	public TitlePageDescription(Configuration config) {
		super(config);
	}

	public void eval(Scope scope, PrintWriter out) throws IOException
	{
		write_if_not_null(out, scope.getContext().getViewAssembly().getTitles().getPageDescription(getAttributeValue("format", scope, "text")));
	}
}
