/*
 * Prints the current URL generator's start page URL for the scope's current user.
 */
package com.bralatix.sdk.tag;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public class UrlUrlgenStartPage extends Tag {

	@Override
	public void eval(Scope scope, PrintWriter out) throws IOException {
		out.print(scope.getCurrentUrlGenerator().startpage(scope.getCurrentUser()));
	}
}
