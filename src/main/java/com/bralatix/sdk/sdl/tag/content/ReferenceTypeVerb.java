/*
 * Prints the verb of the reference type in scope, optionally replacing each space with the text
 * given in the replacespaces attribute, and logs a warning instead when no type is in scope.
 */
package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ReferenceType;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public class ReferenceTypeVerb extends Tag {

    public static final String ATTR_REPLACE_SPACES = "replacespaces";
    
    public ReferenceTypeVerb(Configuration config) {
        super(config);
    }

    @Override
    public void eval(Scope scope, PrintWriter out) throws IOException {
        ReferenceType refType = scope.getCurrent(ReferenceType.class);
        
        if (refType == null) {
            logMissingObjectWarning(scope, ReferenceType.class);
        } else {
            String verb = refType.getVerb();
            // With replacespaces="_", a verb "depends on" prints as "depends_on". When the
            // attribute is absent the verb is printed unchanged.
            String replaceSpacesWith = getAttributeValue(ATTR_REPLACE_SPACES, scope);
            if (replaceSpacesWith != null) {
                // replace copies the attribute value as plain text, so "$" or "\" are kept as they are.
                verb = verb.replace(" ", replaceSpacesWith);
            }

            out.print(verb);
        }
    }
}
