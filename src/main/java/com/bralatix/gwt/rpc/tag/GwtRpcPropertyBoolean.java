/*
 * Reads the named property from the current view's properties for the inherited boolean tag,
 * instead of reading a local variable.
 */
package com.bralatix.gwt.rpc.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.VariableLocalBoolean;

public class GwtRpcPropertyBoolean
    extends VariableLocalBoolean
{
    public GwtRpcPropertyBoolean(Configuration config)
    {
        super(config);
    }


    public Object               get (Scope scope, String name)
    {
        return GwtRpcView.getOrCreateCurrentView(scope).getProperty(name);
    }

}
