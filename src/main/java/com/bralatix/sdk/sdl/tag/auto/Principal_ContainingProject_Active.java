/*
 * Boolean template tag whose value is whether the project containing the current Principal is
 * active, evaluated through BooleanTag's helper with false as its last argument.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public final class Principal_ContainingProject_Active extends BooleanTag
{
    /******************/
    /* Public Methods */
    /******************/

    public Principal_ContainingProject_Active(Configuration configuration)
    {
        super(configuration);
    }

    @Override
    public final boolean isTrue(Scope scope)
    {
        final boolean defaultTrue = false;
        // If getContainingProject returned null, the isActive call would throw inside the
        // supplier, that is, while the helper is running it.
        return isTrueWithDefaultErrorHandling(scope,
                () -> scope.getCurrent(Principal.class)
                .getContainingProject()
                        .isActive(), defaultTrue);
    }
}
