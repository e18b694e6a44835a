/*
 * Supplies search query attributes to a tag by looking a name up in three sources in a fixed
 * order: the tag's own attributes, the request URL's parameters, then the tag's configuration.
 * getProperty returns only the first non-null single value found. foreachCompleteValue instead
 * passes every value from all three sources to the callback: attribute values first, URL values
 * next, and the configuration value last. getPropertyNames returns null, so names cannot be
 * enumerated.
 */
package com.bralatix.search.shared.tag;

import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Attribute;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.search.SearchQuery;

import java.util.function.Consumer;

/**
 * Implementation of search query attributes that can pull values from either
 * the tag attributes, the url parameters or the tag configuration.
 *
 */
public class SearchTagAttributes implements SearchQuery.Attributes
{
    private final Tag tag;
    private final Scope scope;

    public SearchTagAttributes(Tag tag, Scope scope)
    {
        this.tag = tag;
        this.scope = scope;
    }

    @Override
    public String getProperty(String name)
    {
        String value = tag.getAttributeValue(name, scope);
        if (value == null)
        {
            value = SimpleProperties.loadSplitString(scope.getContext().getUrl(), name, " ", null);
            if (value == null)
                value = tag.getConfiguration().getProperty(name);
        }
        return value;
    }

    @Override
    public String[] getPropertyNames()
    {
        return null;
    }

    private void foreachAttributeValue(String name, Consumer<String> callback)
    {
        // Each attribute with this name is evaluated against the stored scope, so repeated
        // attributes each produce a callback.
        Attribute[] attrs = tag.getAttributesByName(name);
        if (attrs != null)
            for (Attribute attr : attrs)
                callback.accept(attr.eval(scope));
    }

    private void foreachUrlParameter(String name, Consumer<String> callback)
    {
        CTractionUrl url = scope.getContext().getUrl();
        // A parameter repeated in the URL yields one callback per value, in the order the URL
        // returns them.
        final String[] values = url.getParameterValues(name);
        if (values != null)
            for (String val : values)
                callback.accept(val);
    }

    private void foreachConfigValue(String name, Consumer<String> callback)
    {
        String value = tag.getConfiguration().getProperty(name);
        if (value != null)
            callback.accept(value);
    }

    @Override
    public void foreachCompleteValue(String name, Consumer<String> callback)
    {
        foreachAttributeValue(name, callback);
        foreachUrlParameter(name, callback);
        foreachConfigValue(name, callback);
    }

}
