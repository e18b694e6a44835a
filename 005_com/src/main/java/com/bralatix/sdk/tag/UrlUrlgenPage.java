/*
 * Prints the current URL generator's URL for the page named by the page attribute.
 */
package com.bralatix.sdk.tag;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public class UrlUrlgenPage extends Tag {

	public static final String ATTR_PAGE = "page";

	@Override
	public void eval(Scope scope, PrintWriter out) throws IOException {

		final String page = getPage(scope);
		// Nothing is printed when getPage returns null, which here means the attribute is absent.
		// Subclasses can override getPage.
		if (page != null) {
			out.print(scope.getCurrentUrlGenerator().page(scope.getContext(),
					page));
		}
	}

	protected String getPage(Scope scope) {
		return getAttributeValue(ATTR_PAGE, scope);

	}
}
