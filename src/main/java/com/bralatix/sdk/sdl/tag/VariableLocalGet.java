package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfiguredElement;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPropertyAt;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Attribute;
import com.bralatix.sdk.sdl.RetrievalTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.log.Debug;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Retrieve variable values, and supply them in the output
 */

/* <sdl:variable-get name="foo"/>
 * <sdl:variable-get name="foo" default="bar"/>
 * <sdl:variable-get name="foo" index="foo">
 * <sdl:variable-get name="foo" index="foo" default="bar"/>
 * <sdl:variable-get "foo"/>
 * <sdl:variable-get foo/>  <--The name of this attribute is what counts
 * <sdl:variable-get name="foo" index="${bar}">
 * <sdl:variable-get ${eval(foo)} index="${test}"> */
public class VariableLocalGet extends Tag implements RetrievalTag
{
    public VariableLocalGet(Configuration config)
    {
        super(config);
    }

    public static final String ATTR_NAME = "name";
    public static final String ATTR_DEFAULT = "default";
    public static final String ATTR_INDEX = "index";

    public void eval(Scope scope, PrintWriter out) throws IOException
    {
        Object value = null;
        String name = getNameFromAttribute(scope, this);
        if (name != null)
        {
            value = retrieve(scope, this, name, ATTR_INDEX);
            if (value == null) value = getAttributeValue(ATTR_DEFAULT, scope, null);
        }
        if (value != null) out.print(value);
    }

    /**
     * Returns the Tag name from either the value of the single attribute on the tag, or
     * from the value of the name attribute, or null.
     */
    public final static String getNameFromAttribute(Scope scope, Tag tag)
    {
        Attribute[] attrs = tag.getAttributes().toArray(new Attribute[0]);

        // A tag with no attributes has no name; attrs[0] below relies on this check.
        if (attrs.length == 0) return null;

        Attribute nameAttribute = tag.getAttributeByName(ATTR_NAME);
        if (nameAttribute != null)
        {
            String nameValue = nameAttribute.eval(scope);
            // A null or empty value maps to the attribute name itself.
            if (nameValue == null || nameValue.isEmpty()) return ATTR_NAME;
            else return nameValue;
        }
        else
        {
            // Without a name attribute the first attribute is used: its name if present
            // (variable-get foo), else its evaluated value (variable-get "foo").
            String name = attrs[0].getName();
            if (name == null || name.equals("")) return attrs[0].eval(scope);
            else return name;
        }
    }

    /**
     * Retrieves the base variable, and applies the indexes found on the indexAttributeName named
     * indexes and attributes.
     */
    public final static Object retrieve(
        Scope scope,
        RetrievalTag retrievalTag,
        String name,
        String indexAttributeName)
    {
        Tag tag = (Tag)retrievalTag;
        // Lookup goes through the retrieval tag so subclasses can override where the base variable
        // comes from.
        Object value = retrievalTag.get(scope, name);
        if (value != null)
        {
            Attribute indicies[] = tag.getAttributesByName(indexAttributeName).toArray(new Attribute[0]);
            int sz = indicies != null ? indicies.length : 0;
            for (int i = 0; i < sz; i++)
            {
                value = applyIndex(value, scope, indicies[i]);
                if (value == null) break;
            }
        }
        return value;
    }

    public Object get(Scope scope, String name) { return scope.getVariable(name); }

    public final static Object applyIndex(Object indexableVariable, Scope scope, Attribute indexAttribute)
    {
        // Don't go any deeper
        if (indexableVariable == null) return null;

        // The index is evaluated against the scope, so expressions like ${bar} resolve before
        // indexing.
        String index = indexAttribute.eval(scope);

        // A failing index is logged and treated as a null indexed value.
        try
        {
            return applyIndex(indexableVariable, index);
        }
        catch (RuntimeException e)
        {
            Debug.logWarning(Debug.sdl, e, "Failed to apply index " + index + " to variable " + indexableVariable);
            return null;
        }
    }

    /** Applies an index to a type of indexable value. */
    public static final Object applyIndex(Object indexableVariable, String index)
    {
        // Order matters: List, array and GetPropertyAt are checked before the generic Iterable
        // branch, so they get direct positional access.
        if (indexableVariable instanceof List)
        {
            // Non-numeric or negative indexes parse to -1 and yield null; a too-large index throws
            // and is caught by the caller.
            int idx = NativeTypeConversion.string2int(index, -1);
            if (idx >= 0) return (((List)indexableVariable)).get(idx);
            else return null;
        }
        else if (indexableVariable instanceof Object[])
        {
            int idx = NativeTypeConversion.string2int(index, -1);
            if (idx >= 0) return ((Object[])indexableVariable)[idx];
            else return null;
        }
        else if (indexableVariable instanceof GetPropertyAt)
        {
            int idx = NativeTypeConversion.string2int(index, -1);
            if (idx >= 0) return ((GetPropertyAt)indexableVariable).getPropertyAt(idx);
            else return null;
        }
        else if (indexableVariable instanceof Iterable)
        {
            // Walk to the requested position; an index past the end yields null.
            int idx = NativeTypeConversion.string2int(index, -1);
            if (idx >= 0)
            {
                int i = 0;
                Iterator<?> iter = ((Iterable)indexableVariable).iterator();
                while (iter.hasNext())
                {
                    Object o = iter.next();
                    // Example: index "2" on a three-element set returns the third element in
                    // iteration order.
                    if (idx == i) return o;
                    i++;
                }
            }

            return null;
        }
        else if (indexableVariable instanceof Map)
        {
            // Map keys are looked up by the index string, so maps keyed by non-string values will
            // not match.
            return ((Map< ?, ? >) indexableVariable).get(index);
        }
        else if (indexableVariable instanceof ConfiguredElement)
        {
            // This reserved index returns the element's setting values instead of a configuration
            // property.
            if ("__setting_data".equals(index))
            {
                return ((ConfiguredElement)indexableVariable).getSettingValues();
            }
            else
            {
                return ((ConfiguredElement)indexableVariable).getConfiguration().getProperty(index);
            }
        }
        else if (indexableVariable instanceof GetProperty)
        {
            return ((GetProperty)indexableVariable).getProperty(index);
        }

        return null;
    }

    /** Indicates the object is something that can have indexed values. */
    public static final boolean isIndexedType(Object indexablevar)
    {
        if (indexablevar == null) return false;
        return (indexablevar instanceof Object[])
            || (indexablevar instanceof java.lang.Iterable< ? >)
            || (indexablevar instanceof GetPropertyAt)
            || (indexablevar instanceof Map< ?, ? >)
            || (indexablevar instanceof ConfiguredElement)
            || (indexablevar instanceof GetProperty);
    }
}
