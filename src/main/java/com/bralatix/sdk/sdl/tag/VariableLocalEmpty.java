package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfiguredElement;
import com.bralatix.sdk.props.GetProperty2;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Attribute;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

import java.util.List;
import java.util.Map;

/**
 * This SDL tag returns a true value if the variable is empty.  A missing (null) variable
 * counts as not empty.
 *<P>
 * The variable can be indexed.  If the variable is not found, the value of the default
 * attribute is checked instead.
 */

/* <sdl:variable-empty name="foo"/>
 * <sdl:variable-empty name="foo" index="foo"/>
 * <sdl:variable-empty name="foo" default="bar"/> */
public class VariableLocalEmpty extends BooleanTag
{
    public VariableLocalEmpty(Configuration config)
    {
        super(config);
    }

    public static final String ATTR_NAME = "name";
    public static final String ATTR_INDEX = "index";
    public static final String ATTR_TRIM = "trim";
    public static final String ATTR_DEFAULT = "default";

    public final boolean isTrue(Scope scope)
    {
        String name = VariableLocalGet.getNameFromAttribute(scope, this);
        Object value = null;
        if (name != null) value = getValue(scope, name);

        // trim defaults to false, so "  " counts as empty only when trim="true".
        return isEmpty(value, NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_TRIM, scope, null), false));
    }

    private final boolean isEmpty(Object value, boolean trim)
    {
        // A null value is deliberately not empty, so missing variables make this tag false.
        if (value == null) return false;
        if (value instanceof List)
        {
            return ((List < ? >) value).isEmpty();
        }
        else if (value instanceof Object[])
        {
            return (((Object[])value).length == 0);
        }
        else if (value instanceof Map)
        {
            return ((Map< ?, ? >) value).isEmpty();
        }
        else if (value instanceof ConfiguredElement)
        {
            // A configured element is empty when its configuration has no property names.
            return ((ConfiguredElement)value).getConfiguration().getPropertyNames().isEmpty();
        }
        else if (value instanceof GetProperty2)
        {
            return (((GetProperty2)value).getPropertyNames().isEmpty());
        }
        else if (value instanceof String)
        {
            if (trim) return (value.toString().trim().length() == 0);
            else return value.toString().length() == 0;
        }

        // Types without a notion of size, such as numbers, are never empty.
        return false;
    }

    /**
     * Returns the named variable with the index attributes applied, or the default
     * attribute value if that yields null.
     */
    private final Object getValue(Scope scope, String name)
    {
        Object value = get(scope, name);
        if (value != null)
        {
            Attribute indicies[] = getAttributesByName(ATTR_INDEX).toArray(new Attribute[0]);
            int sz = indicies != null ? indicies.length : 0;
            for (int i = 0; i < sz; i++)
            {
                value = VariableLocalGet.applyIndex(value, scope, indicies[i]);
                if (value == null) break;
            }
        }

        // The default replaces a null from either the base lookup or any index step, so an empty
        // default makes the tag true.
        if (value == null) value = getAttributeValue(ATTR_DEFAULT, scope, null);

        return value;
    }

    public Object get(Scope scope, String name) { return scope.getVariable(name); }

    /** Indicates the object is something that can have elements. */
    public static final boolean indexableTypeCanBeEmpty(Object indexablevar)
    {
        if (indexablevar == null) return false;
        return (indexablevar instanceof List)
            || (indexablevar instanceof String)
            || (indexablevar instanceof Object[])
            || (indexablevar instanceof Map)
            || (indexablevar instanceof ConfiguredElement)
            || (indexablevar instanceof GetProperty2);
    }
}
