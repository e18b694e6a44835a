/*
 * Boolean template tag whose value comes from the current Plugin's hasServerConfiguration,
 * evaluated through BooleanTag's helper with false as its last argument.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Plugin;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public final class Plugin_ServerConfiguration extends BooleanTag
{
    /******************/
    /* Public Methods */
    /******************/

    public Plugin_ServerConfiguration(Configuration configuration)
    {
        super(configuration);
    }

    @Override
    public final boolean isTrue(Scope scope)
    {
        final boolean defaultTrue = false;
        // hasServerConfiguration takes no context argument, unlike the project and user checks.
        return isTrueWithDefaultErrorHandling(scope,
                () -> scope.getCurrent(Plugin.class)
                        .hasServerConfiguration(), defaultTrue);
    }
}
