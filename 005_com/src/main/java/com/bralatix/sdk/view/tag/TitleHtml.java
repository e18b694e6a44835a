package com.bralatix.sdk.view.tag;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public class TitleHtml extends Tag {

	/**
	 * A simple implementation that echos the HTML title from the view assembly's Titles.
	 * 
	 * @see com.bralatix.sdk.sdl.Tag#eval(com.bralatix.sdk.sdl.Scope,
	 *      java.io.PrintWriter)
	 */
	@Override
	public void eval(Scope scope, PrintWriter out) throws IOException {
		// The title is printed as given, without escaping.
		out.print(scope.getContext().getViewAssembly().getTitles().getHtmlTitle());
	}

}
