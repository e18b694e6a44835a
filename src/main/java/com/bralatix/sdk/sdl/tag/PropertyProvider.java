package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.MapPropertyStore;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.util.Map;

/**
 * Provides the current GetProperty of the scope.
 * 
 */
public final class PropertyProvider
    implements ConfigProvider
{
    /**
     * Scope variable holding the GetProperty that ConfigProvider lookups return.
     */
    public static final String VAR_GETPROPERTY = "current.GetProperty";
    
    public static final void setCurrentGetProperty(Scope scope, GetProperty properties)
    {
        scope.setVariable(VAR_GETPROPERTY, properties);
    }

    public static final GetProperty getCurrentGetProperty(Scope scope)
    {
        return (GetProperty)scope.getVariable(VAR_GETPROPERTY);
    }
    
    /**
     * Retrieves a GetProperty object from the given scope.
     * 
     * @param scope
     *            Scope to lookup variable in.
     * @param name
     *            Name of variable.
     * @return the variable as GetProperty, or a wrapped GetProperty
     *         if it was already a Map, or null.
     */
    public static final GetProperty getFromVariable(Scope scope, String name)
    {
        // Accepts a GetProperty as is or wraps a Map; any other type, or no variable, gives null.
        Object value = scope.getVariable(name);
        
        if (value instanceof GetProperty)
        {
            return (GetProperty)value;
        }
        if (value instanceof Map)
        {
            return MapPropertyStore.fromUnknownMap(name, (Map)value);
        }
        return null;
    }

    /**
     * Ignores the tag and returns whatever PropertySource last put in scope, possibly null.
     */
    @Override
    public final GetProperty getConfig(Tag tag, Scope scope)
    {
        return getCurrentGetProperty(scope);
    }
}
