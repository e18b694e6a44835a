/*
 * The inherited get tag fetches the named value from the current view's properties, not from a
 * local variable.
 */
package com.bralatix.gwt.rpc.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.VariableLocalGet;

public class GwtRpcPropertyGet
    extends VariableLocalGet
{
    public GwtRpcPropertyGet(Configuration config)
    {
        super(config);
    }


    public Object               get (Scope scope, String name)
    {
        return GwtRpcView.getOrCreateCurrentView(scope).getProperty(name);
    }
}
