/*
 * Boolean template tag whose value comes from the current Plugin's isLicensed, evaluated through
 * BooleanTag's helper with false as its last argument.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Plugin;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public final class Plugin_Licensed extends BooleanTag
{
    /******************/
    /* Public Methods */
    /******************/

    public Plugin_Licensed(Configuration configuration)
    {
        super(configuration);
    }

    @Override
    public final boolean isTrue(Scope scope)
    {
        // The local is final and false; it is only handed on as the helper's third argument.
        final boolean defaultTrue = false;
        return isTrueWithDefaultErrorHandling(scope,
                () -> scope.getCurrent(Plugin.class)
                        .isLicensed(), defaultTrue);
    }
}
