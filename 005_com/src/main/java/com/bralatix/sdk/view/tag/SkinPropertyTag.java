package com.bralatix.sdk.view.tag;

import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * A tag for printing a skin property by name.
 */
public class SkinPropertyTag extends Tag {

    /**
     * The name of the skin property to retrieve.
     */
    public static final String ATTR_NAME = "name";
    
    /**
     * The value to print if the property lookup for this name returns no value.
     */
    public static final String ATTR_DEFAULT = "default";


    @Override
    public final void eval(Scope scope, PrintWriter out) throws IOException {
        // The property name comes from the tag's configuration, not from scope attribute
        // evaluation.
        String name = getConfiguration().getName();
        // The default is an empty string, so a missing name or value prints nothing.
        String def = getAttributeValue(ATTR_DEFAULT, scope, "");

        if (name == null) {
            out.print(def);
        } else {
            out.print(SimpleProperties.loadString(
							    scope.getContext().getViewAssembly().getSkin().getConfiguration(),
							    name, def));
        }
    }
    
}
