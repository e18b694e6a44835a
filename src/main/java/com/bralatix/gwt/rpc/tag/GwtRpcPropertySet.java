package com.bralatix.gwt.rpc.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.VariableLocalSet;

/**
 * Writes to the current view's properties; the value must be a String.
 */
public final class GwtRpcPropertySet
    extends VariableLocalSet
{
    public GwtRpcPropertySet(Configuration config)
    {
        super(config);
    }

    public final void           set (Scope scope, String name, Object value)
    {
        //  stores the value in the view properties as this is where
        //  form data resides.
        GwtRpcView.getOrCreateCurrentView(scope).putProperty(name, (String)value);
    }
}
