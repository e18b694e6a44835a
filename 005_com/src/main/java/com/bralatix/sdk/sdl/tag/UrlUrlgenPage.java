/*
 * Prints the current URL generator's URL for the page named by the "page" attribute, passing the
 * context along with it.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Computes the URL to a http://host.example/page.jsp? style URL.
 *
 */
public class UrlUrlgenPage extends Tag
{
    public UrlUrlgenPage(Configuration config)
    {
        super(config);
    }

    public static final String ATTR_PAGE = "page";

    @Override
    public void eval(Scope scope, PrintWriter out) throws IOException
    {
        String page = getAttributeValue(ATTR_PAGE, scope, null);
        // With no page attribute nothing at all is printed, so the tag's output is empty rather
        // than a URL.
        if (page != null)
        {
            out.print(scope.getCurrentUrlGenerator().page(scope.getContext(), page));
        }
    }
}
