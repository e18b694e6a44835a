/*
 * Boolean template tag whose value comes from the current Plugin's hasUserConfiguration for the
 * scope's context, evaluated through BooleanTag's helper with false last.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Plugin;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public final class Plugin_UserConfiguration extends BooleanTag
{
    /******************/
    /* Public Methods */
    /******************/

    public Plugin_UserConfiguration(Configuration configuration)
    {
        super(configuration);
    }

    @Override
    public final boolean isTrue(Scope scope)
    {
        final boolean defaultTrue = false;
        // scope.getContext() is read inside the supplier, so it reflects the scope when the helper
        // runs it.
        return isTrueWithDefaultErrorHandling(scope,
                () -> scope.getCurrent(Plugin.class)
                        .hasUserConfiguration(scope.getContext()), defaultTrue);
    }
}
