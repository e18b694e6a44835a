/*
 * For a template scope whose current object is a LabelName, this class supplies the Project
 * reached through that LabelName's TractionId, by overriding the Project lookup hook of
 * AbstractProjectTag.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.tag.AbstractProjectTag;

/**
 * Context = {@link LabelName}
 * <br>
 * <b>Project</b> the Project of the TractionId of this LabelName.
 *
 */
public final class LabelName_TractionId_Project extends AbstractProjectTag
{
    public LabelName_TractionId_Project(final Configuration configuration)
    {
        super(configuration);
    }
    
    @Override
    protected final Project getProject(final Scope scope)
    {
        // The whole chain runs inside the lambda, so a missing TractionId or Project raises its
        // exception inside the helper's call; the helper is also handed null as its last argument.
        return getObjectWithDefaultErrorHandling(scope, () -> scope.getCurrent(LabelName.class).getTractionId().getProject(), null);
    }
}
