/*
 * Tag condition that is true when the current journal request covers all projects with no
 * single-project restriction, or when its single project is a configured HMEC goal project.
 */
package com.garrenia.project.sdl.tag;


import com.bralatix.sdk.Configuration;
import com.garrenia.project.HMECProjectUtil;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class HMECShowGoals extends BooleanTag
{

    public HMECShowGoals(Configuration config) { super(config); }
    
    @Override
    public final boolean isTrue(Scope scope)
    {
        final CJournalRequest jrequest = scope.getCurrentJournalRequest();
        Project onlyProject = jrequest.getOnlyProject();
        if (jrequest.includesAllProjects() && (onlyProject == null)) {
            return true;
        }
        else if (HMECProjectUtil.isHMECProject(scope.getContext(), onlyProject)) {
            return true;
        }
        else {
            return false;
        }
    }
}
