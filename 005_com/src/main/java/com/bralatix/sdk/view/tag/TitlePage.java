package com.bralatix.sdk.view.tag;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Prints the page title, if not empty, in the format given by the "format"
 * attribute (default "text").
 */
public class TitlePage extends Tag {
	@Override
	public void eval(Scope scope, PrintWriter out) throws IOException {
		// The format defaults to "text".
		printIfNotEmpty(out, scope.getContext().getViewAssembly().getTitles().getPageTitle(
			getAttributeValue("format", scope, "text")));
	}
}
