package com.bralatix.gwt.rpc.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.VariableLocalDefault;

/**
 * Applies defaults to the current view's properties rather than to local variables.
 */
public class GwtRpcPropertyDefault
    extends VariableLocalDefault
{
    public GwtRpcPropertyDefault(Configuration config)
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
