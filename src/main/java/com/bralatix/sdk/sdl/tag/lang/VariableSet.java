/*
 * Assigns a value to the variable named by the tag. Shorthand name syntax is allowed, and the
 * optional "index" sub-key is used. The two protected helpers let subclasses resolve names and set
 * variables in the same way.
 */
package com.bralatix.sdk.sdl.tag.lang;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.sdl.VariableUtil;

import java.io.IOException;
import java.io.PrintWriter;

public class VariableSet extends Tag {

    public VariableSet(final Configuration config) {
        super(config);
    }

    @Override
    public final void eval(final Scope scope, final PrintWriter out) throws IOException {
        final String varName = getNameFromAttribute(scope, true);
        if (varName == null) {
            logMissingAttributeWarning(scope, "name");
            return;
        }

        setVariable(scope, varName);
    }

    //for shorthand support in extending classes
    protected final String getNameFromAttribute(final Scope scope, final boolean supportsShorthandSyntax) {
        return VariableUtil.getVariableSetNameFromAttribute(this, scope, supportsShorthandSyntax);
    }

    protected final void setVariable(final Scope scope, final String varName) throws IOException {
        // The "index" attribute is passed so the assignment can target a sub-key of the variable
        // rather than replace the whole variable.
        VariableUtil.setVariable(this, scope, varName, "index", true);
    }

}
