/*
 * Tag condition that holds only when the current entry has class "hmec_project" and has no
 * outgoing "ischildjobof" reference, meaning it is not itself a child job; it is false when there
 * is no current entry.
 */
package com.garrenia.project.sdl.tag;


import com.bralatix.sdk.Configuration;
import com.garrenia.project.HMECProjectUtil;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class HMECGoalAcceptsChildJobs extends BooleanTag
{

    public HMECGoalAcceptsChildJobs(Configuration config) { super(config); }
    
    @Override
    public final boolean isTrue(Scope scope)
    {
        final Entry currentEntry = scope.getCurrentEntry();

        if (currentEntry == null) {
            return false;
        }
        else if (!"hmec_project".equals(currentEntry.getEntryClass().getName())) {
            return false;
        }
        else if (HMECProjectUtil.hasHMECProjectParentJob(scope.getContext(), currentEntry)) {
            return false;
        }
        else {
            return true;
        }
    }
}
