package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.sdl.Attribute;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;

/**
 * Computes a HTML-friendly URL.
 *
 * this tag requires tag attributes in order to describe what it explicitly
 * needs to change from the current URL. the base URL is the url-generator set
 * in Scope. attributes named "remove" and "set" remove or set a filter; any
 * other attribute adds one.
 *
 */
public class UrlUrlgenFilter extends Tag
{
    public UrlUrlgenFilter(Configuration config)
    {
        super(config);
    }

    @Override
    public void eval(Scope scope, PrintWriter out) throws IOException
    {
        ArrayList<TractionUrlGenerator.FilterModification> mods = new
            ArrayList<TractionUrlGenerator.FilterModification>();
        for (Attribute attribute : this.getAttributes())
        {
            String name = attribute.getName();
            String value = attribute.eval(scope);
            TractionUrlGenerator.FilterModification.Type type;
            // Any attribute name other than "remove" or "set" adds a filter, including names that
            // mean something else.
            switch (name)
            {
                case "add":
                default:
                    type = TractionUrlGenerator.FilterModification.Type.ADD;
                    break;
                case "remove":
                    type = TractionUrlGenerator.FilterModification.Type.REMOVE;
                    break;
                case "set":
                    type = TractionUrlGenerator.FilterModification.Type.SET;
                    break;
            }
            // Modifications keep the order of the attributes, and the generator applies them all
            // in one call.
            mods.add(new TractionUrlGenerator.FilterModification(type, value));
        }
        out.print(scope.getCurrentUrlGenerator().modifyFilter(mods));

    }
}
