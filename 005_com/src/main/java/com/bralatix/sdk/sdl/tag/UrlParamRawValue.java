package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Prints out a url parameter's raw value, which is the url-quoted string (no unquoting happens) .
 * Defaults to "" in case url param is not found.
 *
 * Related to {@link UrlParamValue}.
 */
public class UrlParamRawValue extends Tag
{
    public static final String ATTR_NAME = "name";
    public static final String ATTR_DEFAULT = "default"; 

    public UrlParamRawValue(Configuration config)
    {
        super(config);
    }

    // implementation of Tag abstract methods
    @Override
    public void eval(Scope scope, PrintWriter out) throws IOException
    {
        // Be okay if they didn't specify an attribute or if our parameter is
        // null, just print nothing since we don't want this to error.
        String name = getAttributeValue(ATTR_NAME, scope, null);
        String value = null;
        if (name != null)
        {
            value = scope.getContext().getUrl().getRawParameter(name);
            if (value != null)
            {
                // Only a value found in the URL is HTML-escaped; the default attribute below is
                // printed as given.
                value = StringEscapeUtils.escapeHtml4(value);
            }
        }

        // A missing name and a missing parameter both fall back to the default attribute, and to
        // an empty string when that is absent too.
        if (value == null)
        {
            value = getAttributeValue(ATTR_DEFAULT, scope, "");
        }
        out.print(value);
    }
}
