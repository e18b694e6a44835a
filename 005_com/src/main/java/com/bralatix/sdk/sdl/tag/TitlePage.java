/*
 * Prints the page title held by the current view assembly's titles, in the format given by the
 * "format" attribute, or "text" when it is absent.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public class TitlePage extends Tag
{
	public TitlePage(Configuration config) {
		super(config);
	}

	public void eval(Scope scope, PrintWriter out) throws IOException
	{
		write_if_not_null(out, scope.getContext().getViewAssembly().getTitles().getPageTitle(getAttributeValue("format", scope, "text")));
	}
}
