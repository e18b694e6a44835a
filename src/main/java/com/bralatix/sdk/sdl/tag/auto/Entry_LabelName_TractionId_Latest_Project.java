/*
 * Supplies AbstractProjectTag with the Project of the latest object resolved from the current
 * entry's label-name traction id, returning null whenever resolving it fails.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.tag.AbstractProjectTag;

public final class Entry_LabelName_TractionId_Latest_Project extends AbstractProjectTag
{
    public Entry_LabelName_TractionId_Latest_Project(Configuration configuration) {
        super(configuration);
    }

    @Override
    protected final Project getProject(Scope scope)
    {
        try
        {
            // The project lookup is the only step this class overrides; what is done with the
            // returned Project, including a null one, is up to AbstractProjectTag.
            return scope.getCurrentEntry().getLabelName().getTractionId().getLatest(scope.getContext()).getProject();
        } catch (NullPointerException e)
        {
            logMissingObjectWarning(scope, e);
            // A missing link and any other runtime failure both produce null here, so the base
            // class receives the same value in every failure case.
            return null;
        } catch (RuntimeException e)
        {
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
            return null;
        }
    }
}
