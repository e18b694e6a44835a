/*
 * Tests whether a named scope variable is a string that is empty or only whitespace. Any "index"
 * attributes are applied to the variable in order. When the lookup yields null, the "default"
 * attribute is tested instead.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Attribute;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public class VariableLocalWhitespace extends BooleanTag {
    public VariableLocalWhitespace(Configuration config) {
        super(config);
    }

    public static final String ATTR_NAME = "name";
    public static final String ATTR_INDEX = "index";
    public static final String ATTR_DEFAULT = "default";

    @Override
    public final boolean isTrue(final Scope scope) {
        final String name = VariableLocalGet.getNameFromAttribute(scope, this);
        try {
            Object value = this.get(scope, name);
            if (value != null) {
                // Apply the "index" to the variable
                final Attribute[] indicies = this.getAttributesByName(VariableLocalWhitespace.ATTR_INDEX).toArray(new Attribute[0]);
                final int sz = indicies != null ? indicies.length : 0;
                // Each index narrows the previous result; a null, such as a missing map key, stops
                // the walk so the default can apply.
                for (int i = 0; i < sz; i++) {
                    value = VariableLocalGet.applyIndex(value, scope, indicies[i]);
                    if (value == null) {
                        break;
                    }
                }
            }
            // Use a default value if no variable value is found
            if (value == null) {
                value = this.getAttributeValue(VariableLocalWhitespace.ATTR_DEFAULT, scope, null);
            }
            // The cast means a non-string value such as an Integer throws and yields false; "  "
            // yields true and "a " yields false.
            return (name != null) && (value != null) && (((String) value).trim().length() == 0);
        } catch (final ClassCastException e) {
            return false;
        }
    }

    public Object get(final Scope scope, final String name) {
        return scope.getVariable(name);
    }
}
