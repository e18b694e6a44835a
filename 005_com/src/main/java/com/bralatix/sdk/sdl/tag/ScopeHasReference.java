/*
 * Plugs the scope's current reference into the ScopeHasCurrent base by overriding getCurrent,
 * which reads it directly from the scope.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Reference;
import com.bralatix.sdk.sdl.Scope;

public final class ScopeHasReference extends ScopeHasCurrent<Reference>
{
    public ScopeHasReference(Configuration config)
    {
        super(config);
    }


    @Override
    protected final Reference getCurrent(Scope scope)
    {
        return scope.getCurrentReference();
    }

}
