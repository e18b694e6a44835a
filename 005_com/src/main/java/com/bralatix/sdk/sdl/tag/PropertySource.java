/*
 * Runs the child tags in a child scope whose current GetProperty source is picked by the "type"
 * attribute. The source is the scope itself, the request data, the URL, or a named variable read
 * through PropertyProvider.getFromVariable. The source is reset to null once the children finish.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Changes the current GetProperty source.
 * 
 */
public class PropertySource
    extends Tag
{
    public PropertySource(Configuration config)
    {
        super(config);
    }

    @Override
    public void eval(Scope scope, PrintWriter out)
        throws IOException
    {
        Scope s = scope.create(this);
        // Defaults to current scope
        GetProperty get;
        
        // The type defaults to "variable", and an unrecognised type falls through the default
        // label to the "scope" case.
        String type = getAttributeValue(
            "type", scope, "variable");
        switch (type)
        {
        default:
        case "scope":
            get = scope;
            break;
        case "requestdata":
            get = scope.getContext().getRequest().getRequestData();
            break;
        case "url":
            get = scope.getContext().getUrl();
            break;
        case "variable":
            // Without a name attribute this reads the current GetProperty variable itself; a value
            // that is neither a GetProperty nor a Map yields null.
            String name = getAttributeValue("name", scope, PropertyProvider.VAR_GETPROPERTY);
            get = PropertyProvider.getFromVariable(scope, name);
            break;
        }
        
        PropertyProvider.setCurrentGetProperty(s, get);
        evalChildren(s, out);
        PropertyProvider.setCurrentGetProperty(s, null);
    }
}
