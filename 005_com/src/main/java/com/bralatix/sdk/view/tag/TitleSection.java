/*
 * Writes the section title held by the current view assembly's titles straight to the output, with
 * no format attribute.
 */
package com.bralatix.sdk.view.tag;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Prints the section title.
 */
public class TitleSection extends Tag {
	@Override
	public void eval(Scope scope, PrintWriter out) throws IOException {
		out.print(scope.getContext().getViewAssembly().getTitles().getSectionTitle());
	}
}
