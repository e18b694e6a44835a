/*
 * Defines a tag whose evaluation writes the fixed text Hello World! to the given writer, ignoring
 * the scope.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public class HelloWorld extends Tag {

	public HelloWorld(Configuration config) {
		super(config);
	}

	@Override
	public void eval(Scope scope, PrintWriter out)
			throws IOException {
		// Uses print, so no line separator follows the text.
		out.print("Hello World!");
	}

}
