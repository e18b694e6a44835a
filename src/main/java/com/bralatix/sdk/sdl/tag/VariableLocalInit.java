package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.AssignmentTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;

/**
 * Initializes a variable to an empty map if it is not yet set.  This tag will not
 * overwrite any value that already exists.
 */
public class VariableLocalInit extends Tag implements AssignmentTag
{
    public VariableLocalInit(Configuration config)
    {
        super(config);
    }

    public static final String ATTR_TYPE = "type";

    public final void eval(Scope scope, PrintWriter out) throws IOException
    {
        final String name = VariableLocalGet.getNameFromAttribute(scope, this);
        if (name != null)
        {
            String type = getAttributeValue(ATTR_TYPE, scope, null);
            init(scope, this, name, type);
        }
    }

    /**
     * Initializes the named variable through the given assignment tag.
     * @see VariableLocalInit#initVariable(Scope, String, AssignmentTag)
     */
    public final static void init(
        Scope scope,
        AssignmentTag assignmentTag,
        String name,
        String type)
        throws IOException
    {
        /* The type parameter is ignored. */
        initVariable(scope, name, assignmentTag);
    }

    public void set(Scope scope, String name, Object value) { scope.setVariable(name, value); }

    /*
     * Return the variable if it is indexable. Return null otherwise.
     * If the variable exists but is not an indexed type, it is not overwritten.
     */
    public final static Object initVariable(Scope scope, String name, AssignmentTag assigner)
    {
        Object indexablevar = scope.getVariable(name);

        // Don't overwrite anything.
        if (indexablevar != null && !VariableLocalGet.isIndexedType(indexablevar)) return null;

        if (indexablevar == null)
        {
            // Only a missing variable is replaced; an existing indexable value is returned
            // unchanged.
            indexablevar = new HashMap< Object, Object > ();
            assigner.set(scope, name, indexablevar);
        }

        return indexablevar;
    }
}
