package com.bralatix.sdk.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * This tag produces a URL that links to the "home" view.
 * 
 * If the type is set to "frontpage_with_slice", the view is generated with an
 * additional null argument; otherwise the plain "home" view is generated.
 * 
 * @attr type "frontpage_with_slice" or "frontpage"
 */
public class UrlUrlgenHome extends Tag {

    /**
     * Attribute to choose which type of "home" you need
     */
    public static final String ATTR_TYPE = "type";

    /**
     * value for {@link #ATTR_TYPE} that generates a link to the "home" view
     * with a slice
     */
    public static final String TYPE_FRONTPAGE_WITH_SLICE = "frontpage_with_slice";

    /**
     * value for {@link #ATTR_TYPE} that generates a link to the "home" view
     * without any slices
     */
    public static final String TYPE_FRONTPAGE = "frontpage";

    public UrlUrlgenHome(Configuration config) {
        super(config);
    }

    @Override
    public void eval(Scope scope, PrintWriter out) throws IOException {

        String type = getAttributeValue(ATTR_TYPE, scope, null);

        // Any type other than frontpage_with_slice, including a missing one, gives the plain home
        // view.
        if (TYPE_FRONTPAGE_WITH_SLICE.equals(type)) {

            // The cast picks the overload taking a single string argument, passing it as null.
            out.print(scope.getCurrentUrlGenerator().view("home", (String) null));

        } else {

            // the plain "home" view with no filters
            out.print(scope.getCurrentUrlGenerator().view("home"));
        }
    }

}
