package com.bralatix.sdk.sdl.tag.lang;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.sdl.VariableUtil;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * <p>
 * Initializes the named variable with the type given in the <tt>type</tt> attribute.
 * </p>
 */
public final class VariableInit extends Tag {

    /**
     * String.  The type to initialize the variable with.
     */
    public static final String ATTR_TYPE = "type";

    /**
     * Initializes the named variable using the type attribute.
     */
    public VariableInit(final Configuration config) {
        super(config);
    }

    @Override
    public final void eval(final Scope scope, final PrintWriter out) throws IOException {
        final String varName = VariableUtil.getVariableGetNameFromAttribute(scope, this);
        if (varName != null) {
            final String varClass = getAttributeValue(ATTR_TYPE, scope);
            // The type attribute may be null, and VariableUtil.init decides what happens in that
            // case.
            VariableUtil.init(scope, this, varName, varClass);
        }
    }

}
