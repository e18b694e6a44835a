package com.bralatix.sdk.view.tag;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Prints the page description, if not empty, in the format given by the "format"
 * attribute (default "text"). See {@link TitlePage}.
 */
public class TitlePageDescription extends Tag {
	@Override
	public void eval(Scope scope, PrintWriter out) throws IOException {
		// The format attribute defaults to "text", matching TitlePage.
		printIfNotEmpty(out, scope.getContext().getViewAssembly().getTitles().getPageDescription(
			getAttributeValue("format", scope, "text")));
	}
}
