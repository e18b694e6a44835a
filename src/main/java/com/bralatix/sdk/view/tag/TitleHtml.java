package com.bralatix.sdk.view.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Produces the HTML document &lt;title&gt; String.  Does not include
 * the surrounding &lt;title&gt; tags.  The title comes from the
 * titles of the current view assembly.
 */
public class TitleHtml
		extends Tag {

	public TitleHtml(Configuration config) {
		super(config);
	}

	@Override
	public void eval(Scope scope, PrintWriter out) throws IOException {
		// Printed as given, with no surrounding title tags.
		out.print(scope.getContext().getViewAssembly().getTitles().getHtmlTitle());
	}

}
