/*
 * The inherited whitespace check reads the named value from the current view's properties, not
 * from local variables.
 */
package com.bralatix.gwt.rpc.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.VariableLocalWhitespace;

public final class GwtRpcPropertyWhitespace
    extends VariableLocalWhitespace
{
    public GwtRpcPropertyWhitespace(Configuration config)
    {
        super(config);
    }

    public final Object         get (Scope scope, String name)
    {
        return GwtRpcView.getOrCreateCurrentView(scope).getProperty(name);
    }
}
