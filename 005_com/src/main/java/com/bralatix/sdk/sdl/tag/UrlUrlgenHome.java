/*
 * Prints the URL of the "home" view from the current URL generator. With type
 * "frontpage_with_slice" it calls view with an explicit null second argument. Any other type,
 * including "frontpage" or none, uses the one-argument view.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Computes a HTML-friendly URL.
 *
 * the url points to the home view
 *
 */
public class UrlUrlgenHome extends Tag
{
    public static final String ATTR_TYPE = "type";

    public static final String TYPE_FRONTPAGE_WITH_SLICE = "frontpage_with_slice";
    /**
     * eval does not test this value, so type="frontpage" behaves the same as giving no type.
     */
    public static final String TYPE_FRONTPAGE = "frontpage";

    public UrlUrlgenHome(Configuration config)
    {
        super(config);
    }
    
    // implementation of Tag abstract methods
    @Override
    public void eval(Scope scope, PrintWriter out) throws IOException
    {
        String type = getAttributeValue(ATTR_TYPE, scope, null);
        if (UrlUrlgenHome.TYPE_FRONTPAGE_WITH_SLICE.equals(type))
            out.print(scope.getCurrentUrlGenerator().view("home", (String) null));
        else
            out.print(scope.getCurrentUrlGenerator().view("home"));
    }
    
}
