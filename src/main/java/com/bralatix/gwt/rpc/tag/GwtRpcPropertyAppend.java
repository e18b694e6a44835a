package com.bralatix.gwt.rpc.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.VariableLocalAppend;

/**
 * Appends to a property of the current view instead of a local variable, so the result is kept
 * with the view data.
 */
public class GwtRpcPropertyAppend
    extends VariableLocalAppend
{
    public GwtRpcPropertyAppend(Configuration config)
    {
        super(config);
    }


    public Object               get (Scope scope, String name)
    {
        return GwtRpcView.getOrCreateCurrentView(scope).getProperty(name);
    }
    
    public void                 set (Scope scope, String name, Object value)
    {
        //  stores the value in the view properties as this is where
        //  form data resides.
        GwtRpcView.getOrCreateCurrentView(scope).putProperty(name, (String)value);
    }
}
