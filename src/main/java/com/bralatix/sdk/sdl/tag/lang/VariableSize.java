/*
 * Prints the size of the named variable as computed by IndexableObjectUtil. When the name is
 * missing or the value is null, the integer "default" attribute is used instead, and that
 * attribute itself defaults to -1.
 */
package com.bralatix.sdk.sdl.tag.lang;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.IndexableObjectUtil;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * <p>
 * Prints the size of the named variable
 * </p>
 */
public final class VariableSize extends Tag {

    public VariableSize(final Configuration config) {
        super(config);
    }

    @Override
    public final void eval(final Scope scope, final PrintWriter out) throws IOException {
        final int size = getSize(scope);
        // Any negative size prints nothing. For example, with no variable and no "default", the
        // size is -1 and there is no output.
        if (size >= 0) {
            out.print(size);
        }
    }

    private final int getSize(final Scope scope) {
        final String varName = getAttributeValue("name", scope);
        if (varName == null) {
            return getDefaultSize(scope);
        }

        final Object checkMe = getValueFromVariable(scope, varName);
        if (checkMe == null) {
            return getDefaultSize(scope);
        }

        return IndexableObjectUtil.getSize(checkMe);
    }

    private final int getDefaultSize(final Scope scope) {
        return getIntAttributeValue("default", scope, -1);
    }

}
