/*
 * Checks whether a property is defined by reading the current view's properties, so the check
 * applies to view data, not local variables.
 */
package com.bralatix.gwt.rpc.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.VariableLocalDefined;

public class GwtRpcPropertyDefined
    extends VariableLocalDefined
{
    public GwtRpcPropertyDefined(Configuration config)
    {
        super(config);
    }


    public Object               get (Scope scope, String name)
    {
        return GwtRpcView.getOrCreateCurrentView(scope).getProperty(name);
    }

}
