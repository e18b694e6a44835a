/*
 * Loops over the value of a variable resolved for this tag, and falls back to the configured
 * "default" string when that value is null.
 */
package com.bralatix.sdk.sdl.tag.lang;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;

public class ForeachVariableTag extends Foreach {

    public ForeachVariableTag(Configuration config) {
        super(config);
    }

    @Override
    protected final Object getListVariable(Scope scope) {
        Object value = VariableTag.getVariableValue(this, scope);
        if (value == null) {
            return SimpleProperties.loadString(getConfiguration(), "default");
        }
        return value;
    }

    @Override
    protected String getSetAttribute(Scope scope) {
        // The attribute value, or its default when the attribute is absent, is the fallback for
        // the configuration lookup of "set".
        return SimpleProperties.loadString(getConfiguration(), "set", getAttributeValue("set", scope, getDefaultSetAttribute(scope)));
    }
    
}
