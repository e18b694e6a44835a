package com.bralatix.sdk.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Generate a URL to an arbitrary page with the current url generator. Nothing
 * is printed if there is no page.
 * 
 * @attr page the page to link to
 */
public class UrlUrlgenPage extends Tag {
    /*
     * attribute for page
     */
    public static final String ATTR_PAGE = "page";

    public UrlUrlgenPage(Configuration config) {
        super(config);
    }

    @Override
    public void eval(Scope scope, PrintWriter out) throws IOException {

        String page = getPage(scope);
        // Nothing is printed when the page attribute is missing.
        if (page != null) {
            out.print(scope.getCurrentUrlGenerator().page(scope.getContext(), page));
        }

    }

    /**
     * Overridable so subclasses can derive the page some other way.
     */
    protected String getPage(Scope scope) {
        return getAttributeValue(ATTR_PAGE, scope);
    }

}
