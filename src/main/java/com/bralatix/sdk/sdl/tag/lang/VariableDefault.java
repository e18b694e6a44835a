package com.bralatix.sdk.sdl.tag.lang;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.sdl.VariableUtil;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Sets the variable only when it, or its index sub-key, currently resolves to null.
 */
public class VariableDefault extends Tag {

    /** String.  The variable to set. */
    public static final String ATTR_NAME = "name";

    /** String.  An optional sub-key of the variable to set. */
    public static final String ATTR_INDEX = "index";

    /** String.  The value to set in the variable, if not already defined. */
    public static final String ATTR_VALUE = "value";

    public VariableDefault(final Configuration config) {
        super(config);
    }

    @Override
    public final void eval(final Scope scope, final PrintWriter out) throws IOException {
        final String varName = VariableUtil.getVariableSetNameFromAttribute(this, scope, true);
        if (varName == null) {
            return;
        }

        // An existing non-null value is never overwritten, so repeated evaluation keeps the first
        // value.
        final Object oldValue = VariableUtil.getValueFromVariable(this, scope, varName, ATTR_INDEX);
        if (oldValue == null) {
            VariableUtil.setVariable(this, scope, varName, ATTR_INDEX, true);
        }
    }

}
