package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.AssignmentTag;
import com.bralatix.sdk.sdl.RetrievalTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Use this tag to set a variable only if it's not already set.  That is, if
 * the variable is "null", then this tag will set it.
 * The value can come from an attribute in the tag.
 * <P>
 * If the variable is indexed, and the value found is null, then this
 * tag will set instead the indexed value, if it hasn't already been set.
 */
public class VariableLocalDefault extends Tag implements AssignmentTag, RetrievalTag
{
    public VariableLocalDefault(Configuration config) {
        super(config);
    }

    public static final String ATTR_NAME = "name";
    public static final String ATTR_INDEX = "index";
    public static final String ATTR_VALUE = "value";

    public void eval(Scope scope, PrintWriter out) throws IOException
    {
        Object value = null;
        String name = VariableLocalSet.getNameFromAttribute(scope, this, true);

        if (name == null) return;

        // Only the final indexed value is tested, so an existing container with a missing entry
        // still triggers assignment of that entry.
        value = VariableLocalGet.retrieve(scope, this, name, ATTR_INDEX);
        // Assignment is delegated with the same index attributes, so the default lands at the
        // indexed position, not on the base variable.
        if (value == null) VariableLocalSet.assign(scope, this, name, ATTR_INDEX, true);
    }

    public Object get(Scope scope, String name) { return scope.getVariable(name); }

    public void set(Scope scope, String name, Object value) { scope.setVariable(name, value); }
}
