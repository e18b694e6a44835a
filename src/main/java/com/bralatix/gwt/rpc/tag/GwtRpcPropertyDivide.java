package com.bralatix.gwt.rpc.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.VariableLocalDivide;

/**
 * Divides a property of the current view instead of a local variable, so the result is kept with
 * the view data.
 */
public final class GwtRpcPropertyDivide
    extends VariableLocalDivide
{
    public GwtRpcPropertyDivide(Configuration config)
    {
        super(config);
    }

    public final Object         get (Scope scope, String name)
    {
        return GwtRpcView.getOrCreateCurrentView(scope).getProperty(name);
    }

    public final void            set (Scope scope, String name, Object value)
    {
        //  stores the value in the view properties as this is where
        //  form data resides.
        GwtRpcView.getOrCreateCurrentView(scope).putProperty(name, (String)value);
    }
}
