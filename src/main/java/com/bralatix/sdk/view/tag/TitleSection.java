package com.bralatix.sdk.view.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * prints the section title from the titles of the current view assembly.
 */
public class TitleSection
		extends Tag {

	public TitleSection(Configuration config) {
		super(config);
	}

	@Override
	public void eval(Scope scope, PrintWriter out) throws IOException {
		// Printed unconditionally, unlike the page title, which is skipped when empty.
		out.print(scope.getContext().getViewAssembly().getTitles().getSectionTitle());
	}
}
