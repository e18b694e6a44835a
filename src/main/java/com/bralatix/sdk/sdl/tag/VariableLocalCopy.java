/*
 * Copies one variable into another. The source is the variable named by the name attribute or by
 * the lone attribute. Each index attribute is applied to it in turn through
 * VariableLocalGet.applyIndex, and the default attribute is used when the result is null. The
 * result is stored under the name given by the set attribute. Nothing happens unless both the
 * source name and set resolve to non-null.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.AssignmentTag;
import com.bralatix.sdk.sdl.Attribute;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Copies a (possibly indexed) variable into the variable named by the set attribute.
 */
public class VariableLocalCopy extends Tag implements AssignmentTag
{
    public VariableLocalCopy(Configuration config)
    {
        super(config);
    }

    public static final String ATTR_NAME = "name";
    public static final String ATTR_DEFAULT = "default";
    public static final String ATTR_INDEX = "index";
    public static final String ATTR_SET = "set";

    public void eval(Scope scope, PrintWriter out) throws IOException
    {
        Object value = null;
        String name = VariableLocalGet.getNameFromAttribute(scope, this);
        String set = getAttributeValue(ATTR_SET, scope, null);
        if (name != null && set != null)
        {
            value = get(scope, name);
            if (value != null)
            {
                // Indexes chain, so name="m" index="a" index="0" gives element 0 of m's "a" entry,
                // and a null partway through stops the walk.
                Attribute indicies[] = getAttributesByName(ATTR_INDEX).toArray(new Attribute[0]);
                int sz = indicies != null ? indicies.length : 0;
                for (int i = 0; i < sz; i++)
                {
                    value = VariableLocalGet.applyIndex(value, scope, indicies[i]);
                    if (value == null) break;
                }
            }

            // If there is no default either, set is still called with null.
            if (value == null) value = getAttributeValue(ATTR_DEFAULT, scope, null);
            set(scope, set, value);
        }
    }

    public Object get(Scope scope, String name) { return scope.getVariable(name); }

    public void set(Scope scope, String name, Object value) { scope.modifyVariable(name, value); }
}
