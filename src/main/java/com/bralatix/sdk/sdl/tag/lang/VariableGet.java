/*
 * Prints the variable's value, using its optional "index" sub-key, or else the "default"
 * attribute. When both are null, nothing is printed and no warning is logged. Subclasses replace
 * eval to print the value in other forms.
 */
package com.bralatix.sdk.sdl.tag.lang;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.sdl.VariableUtil;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * <p>Prints out the value of the named variable, or the <tt>default</tt> attribute if the variable is not set.</p>
 */
public class VariableGet extends Tag {

    public VariableGet(final Configuration config) {
        super(config);
    }

    @Override
    public void eval(final Scope scope, final PrintWriter out) throws IOException {
        final String varName = VariableUtil.getVariableGetNameFromAttribute(scope, this);
        if (varName != null) {
            Object readMe = VariableUtil.getValueFromVariable(this, scope, varName, "index");
            if (readMe == null) {
                readMe = getAttributeValue("default", scope);
            }
            if (readMe != null) {
                out.print(readMe);
            }
        }
    }

}
