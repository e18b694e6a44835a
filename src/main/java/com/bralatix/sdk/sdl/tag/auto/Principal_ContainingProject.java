/*
 * Project tag whose getProject override hands AbstractProjectTag the project containing the
 * current Principal in the scope.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.tag.AbstractProjectTag;

public final class Principal_ContainingProject extends AbstractProjectTag
{
    /******************/
    /* Public Methods */
    /******************/

    public Principal_ContainingProject(Configuration configuration)
    {
        super(configuration);
    }

    @Override
    protected final Project getProject(Scope scope)
    {
        // The helper gets the supplier plus null as its third argument; the Principal is looked up
        // only when the supplier runs.
        return getObjectWithDefaultErrorHandling(scope,
                () -> scope.getCurrent(Principal.class)
                        .getContainingProject(), null);
    }
}
