package com.bralatix.gwt.rpc.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.VariableLocalCopy;

/**
 * Copies into and out of the current view's properties rather than local variables.
 */
public class GwtRpcPropertyCopy
    extends VariableLocalCopy
{
    public GwtRpcPropertyCopy(Configuration config)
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
