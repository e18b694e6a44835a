/*
 * Prints the home view URL from the current URL generator. The type attribute chooses which form
 * of the view call is used.
 */
package com.bralatix.sdk.tag;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public class UrlUrlgenHome extends Tag {

	public static final String ATTR_TYPE = "type";

	public static final String TYPE_FRONTPAGE_WITH_SLICE = "frontpage_with_slice";
	public static final String TYPE_FRONTPAGE = "frontpage";

	@Override
	public void eval(Scope scope, PrintWriter out) throws IOException {

		final String type = getAttributeValue(ATTR_TYPE, scope, null);

		// For frontpage_with_slice, view is called with an explicit null second argument. Any
		// other type, including no type at all, uses the one-argument form.
		if (TYPE_FRONTPAGE_WITH_SLICE.equals(type)) {
			// hardcode page to home for this call
			out.print(scope.getCurrentUrlGenerator().view("home", (String)null));
		} else {
			out.print(scope.getCurrentUrlGenerator().view("home"));
		}

	}
}
