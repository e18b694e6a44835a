package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Print the skin configuration property named by this tag's configuration
 * name, or the default attribute value if there is no such name or property.
 */
public class SkinPropertyTag extends Tag
{
    public SkinPropertyTag(Configuration config) {
        super(config);
    }

    public final static String ATTR_NAME = "name";

    /**
     * Value printed when the property is not present.
     */
    public final static String ATTR_DEFAULT = "default";

    public void eval(Scope scope, PrintWriter out) throws IOException
    {
        // The property name comes from the tag's configuration name, not from the name attribute.
        String name = getConfiguration().getName();
        String def  = getAttributeValue(ATTR_DEFAULT, scope, "");
        // The default is also printed when the skin has no such property.
        out.print(name != null ? SimpleProperties.loadString(scope.getContext().getViewAssembly().getSkin().getConfiguration(), name, def) : def);
    }
}
