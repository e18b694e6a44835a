/*
 * Prints the verb of the ReferenceType in scope, optionally replacing spaces; without a
 * ReferenceType, it logs a warning and prints nothing.
 */
package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.ReferenceType;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public class ReferenceTypeVerb extends Tag
{
    public static final String ATTR_REPLACE_SPACES = "replacespaces";

    public ReferenceTypeVerb()
    {
        super();
    }

    @Override
    public void eval(Scope scope, PrintWriter out) throws IOException
    {
        ReferenceType refType = scope.getCurrent(ReferenceType.class);
        if (refType == null)
        {
            logMissingObjectWarning(scope, ReferenceType.class);
            return;
        }

        String verb = refType.getVerb();

        String replaceSpacesWith = getAttributeValue(ATTR_REPLACE_SPACES, scope);
        if (replaceSpacesWith != null)
        {
            // Every space is replaced: verb "depends on" with replacespaces="_" prints
            // "depends_on", and an empty attribute value removes the spaces.
            verb = verb.replace(" ", replaceSpacesWith);
        }

        out.print(verb);
    }
}
