package com.bralatix.sdk.view.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * prints the page description, if it is not empty, in the format given by
 * the format attribute (text by default).  The description comes from the
 * titles of the current view assembly.
 */
public class TitlePageDescription
		extends Tag {

	public TitlePageDescription(Configuration config) {
		super(config);
	}

	@Override
	public void eval(Scope scope, PrintWriter out) throws IOException {
		printIfNotEmpty(out, getPageDescription(scope));
	}

	/**
	 * Protected so subclasses can supply a different description; the format attribute defaults to
	 * text.
	 */
	protected String getPageDescription(Scope scope) {
		return scope.getContext().getViewAssembly().getTitles().getPageDescription(
				getAttributeValue("format", scope, "text"));
	}

}
