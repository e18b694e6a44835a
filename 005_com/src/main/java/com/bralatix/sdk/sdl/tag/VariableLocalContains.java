/*
 * Answers whether a collection variable holds a given value. isTrue resolves the variable name and
 * fetches the variable through the overridable getVariable. It narrows the variable by each index
 * attribute in turn, then fetches the sought value through getValue. It picks a membership test by
 * the collection's runtime type: arrays, Collections, GetPropertyAt positions, or the variable's
 * text form. A missing name, variable or indexed value makes the result false.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.GetPropertyAt;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Attribute;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

import org.apache.commons.lang3.ArrayUtils;

public class VariableLocalContains extends BooleanTag
{
    public VariableLocalContains(Configuration config)
    {
        super(config);
    }

    public final boolean isTrue(Scope scope)
    {
        String name = VariableLocalSet.getNameFromAttribute(scope, this, true);
        Object collection = getCollection(scope, name);
        // With no collection, the value attribute is never evaluated.
        if (collection == null)
            return false;
        Object value = getValue(scope, name);
        if (collection instanceof Object[])
            return ArrayUtils.contains((Object[])collection, value);
        if (collection instanceof Collection)
            return ((Collection < ? >) collection).contains(value);
        if (collection instanceof GetPropertyAt)
        {
            GetPropertyAt gp = (GetPropertyAt)collection;
            // Positions start at 0, and a null at any position ends the walk, so elements after it
            // are never compared.
            int i = 0;
            // Walk the positions until the first missing one.
            for (Object atI = gp.getPropertyAt(i); atI != null; atI = gp.getPropertyAt(++i))
            {
                if (atI.equals(value))
                    return true;
            }

            return false;
        } else
        {
            // Any other type is handled by NativeTypeConversion.stringToList, which fills
            // stringList from the variable's toString text; the value is then looked up in that
            // list.
            Collection < String > stringList = new ArrayList < String > ();
            NativeTypeConversion.stringToList(collection.toString(), stringList);
            return stringList.contains(value);
        }
    }

    private Object getCollection(Scope scope, String name)
    {
        if (name == null)
            return null;
        Object collection = getVariable(scope, name);
        if (collection == null)
            return null;
        Attribute indices[] = getAttributesByName("index").toArray(new Attribute[0]);
        if (indices != null)
        {
            Iterator < Attribute > indexIter = Arrays.asList(indices).iterator();
            do
            {
                if (!indexIter.hasNext())
                    break;
                // Each index is applied to the result of the previous one, e.g. index attributes
                // "0" then "id" take element 0 of a list, then its "id" entry if that element is a
                // map.
                collection = VariableLocalGet.applyIndex(collection, scope, indexIter.next());
                if (collection == null)
                    return null;
            } while (true);
        }
        return collection;
    }

    protected Object getVariable(Scope scope, String name)
    {
        return scope.getVariable(name);
    }

    protected Object getValue(Scope scope, String name)
    {
        return VariableLocalSet.getValueFromAttribute(name, scope, this, true);
    }
}
