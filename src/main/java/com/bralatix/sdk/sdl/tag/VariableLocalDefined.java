package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Attribute;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * This class determines if a variable is defined.  It can also optionally set another variable to the
 * value of that variable.
 */

/* <sdl:variable-defined name="foo"/>
 * <sdl:variable-defined name="foo" set="newvariable"/> */
public class VariableLocalDefined extends BooleanTag
{
    public VariableLocalDefined(Configuration config)
    {
        super(config);
    }

    public static final String ATTR_NAME = "name";
    public static final String ATTR_INDEX = "index";
    public static final String ATTR_SET = "set";

    public boolean isTrue(Scope scope)
    {
        String name = VariableLocalGet.getNameFromAttribute(scope, this);
        // Called even when name is null; the result still reports false because of the final name
        // check.
        Object value = get(scope, name);
        if (value != null)
        {
            Attribute[] indicies = getAttributesByName(ATTR_INDEX).toArray(new Attribute[0]);
            int sz = indicies != null ? indicies.length : 0;
            for (int i = 0; i < sz; i++)
            {
                value = VariableLocalGet.applyIndex(value, scope, indicies[i]);
                if (value == null) break;
            }
        }

        if (value != null)
        {
            // Copy happens whenever a value is found and the set attribute names the target
            // variable.
            String set = getAttributeValue(ATTR_SET, scope);
            if (set != null) scope.setVariable(set, value);
        }
        return (name != null && value != null);
    }


    public Object get(Scope scope, String name) { return scope.getVariable(name); }
}
