package com.bralatix.sdk.view.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * prints the page title, if it is not empty, in the format given by the
 * format attribute (text by default).  The title comes from the titles of
 * the current view assembly.
 */
public class TitlePage
		extends Tag {

	public TitlePage(Configuration config) {
		super(config);
	}

	@Override
	public void eval(Scope scope, PrintWriter out) throws IOException {
		// Empty titles print nothing; the format attribute chooses the rendering and defaults to
		// text.
		printIfNotEmpty(out,
				scope.getContext().getViewAssembly().getTitles().getPageTitle(
						getAttributeValue("format", scope, "text")));
	}

}
