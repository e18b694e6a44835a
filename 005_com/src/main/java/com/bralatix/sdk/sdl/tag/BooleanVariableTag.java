/*
 * Condition tag whose truth is a variable's value read as a boolean. The value comes from the
 * scope through VariableTag, or from a default when the scope has none.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public class BooleanVariableTag extends BooleanTag
{
    public BooleanVariableTag(Configuration config)
    {
        super(config);
    }


    @Override
    public final boolean isTrue(Scope scope)
    {
        // A value that is missing or cannot be parsed as a boolean counts as false.
        return NativeTypeConversion.stringToBoolean(getVariableValue(scope), false);
    }
    
    private final String getVariableValue(Scope scope)
    {
        // Any value found in the scope wins, and the default is consulted only when the lookup
        // gives null.
        String fromScope = VariableTag.getVariableValueAsString(this, scope);
        if (fromScope != null)
            return fromScope;
        return getDefaultValue(scope);
    }
    
    /**
     * An override point for subclasses; the base version reads the "default" property from the
     * tag's configuration.
     */
    protected String getDefaultValue(Scope scope)
    {
        return getDefaultValueFromTagConfiguration();
    }
    
    private final String getDefaultValueFromTagConfiguration()
    {
        return SimpleProperties.loadString(getConfiguration(), "default", null);
    }

}
