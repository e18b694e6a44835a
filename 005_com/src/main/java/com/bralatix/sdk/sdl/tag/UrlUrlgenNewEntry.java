/*
 * Prints the current URL generator's new-entry pop-up URL, passing the context along with the
 * "title" and "content" attributes. Either attribute is passed as null when absent.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Computes the URL to a new-message pop-up window with a pre-filled title and
 * content.
 *
 */
public class UrlUrlgenNewEntry extends Tag
{
	public UrlUrlgenNewEntry(Configuration config) {
		super(config);
	}

    public static final String ATTR_CONTENT = "content";
    public static final String ATTR_TITLE = "title";

    @Override
	public void eval(Scope scope, PrintWriter out) throws IOException
    {
        out.print(scope.getCurrentUrlGenerator().newEntryPopUp(scope.getContext(),
                getAttributeValue(ATTR_TITLE, scope, null), getAttributeValue(ATTR_CONTENT, scope, null)));
    }
}
