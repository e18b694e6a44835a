/*
 * True only when the current entry is of the custom "milestone" type and has no milestone goal for
 * the current journal request, which marks a milestone tied to no goal.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public class MilestoneGlobal extends BooleanTag {
    public MilestoneGlobal(Configuration config) {
        super(config);
    }


    @Override
    public boolean isTrue(Scope scope) {
        Entry cCE = scope.getCurrentEntry();
        if(currentEntryIsMilestone(cCE)) {
            CJournalRequest cJR = scope.getCurrentJournalRequest();
            return (cCE.getMilestoneGoal(cJR) == null);
        }
        return false;
    }
    
    /**
     * A null current entry counts as not a milestone, so isTrue returns false instead of
     * dereferencing it.
     */
    private final boolean currentEntryIsMilestone(Entry cCE) {
        return (cCE != null) && EntryPropertyUsers.matchesRequiredCustomEntryType(cCE, "milestone");
    }

}
