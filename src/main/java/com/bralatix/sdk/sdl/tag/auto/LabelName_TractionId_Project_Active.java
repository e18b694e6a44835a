/*
 * Tests, as a boolean template tag, whether the Project behind the current LabelName's TractionId
 * is active.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * Context = {@link LabelName}
 * <br>
 * <b>Active:</b> true if this Project is active.
 *
 */
public final class LabelName_TractionId_Project_Active extends BooleanTag
{
    public LabelName_TractionId_Project_Active(final Configuration configuration)
    {
        super(configuration);
    }
    
    @Override
    public final boolean isTrue(final Scope scope)
    {
        // The whole chain is deferred into the lambda, so any exception along it is raised inside
        // the helper's call, and the helper is also handed false.
        return isTrueWithDefaultErrorHandling(scope, () -> scope.getCurrent(LabelName.class).getTractionId().getProject().isActive(), false);
    }
}
