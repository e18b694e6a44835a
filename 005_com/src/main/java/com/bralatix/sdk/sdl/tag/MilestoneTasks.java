/*
 * Entries tag reporting type "tasks" that anchors on the current scope entry as the milestone and
 * derives the milestone id from it.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.query.tag.Entries;

public class MilestoneTasks extends Entries {
    public MilestoneTasks(Configuration config) {
        super(config);
    }


    public String getType(Scope scope) {
        return "tasks";
    }
    @Override
    public Entry getMilestoneEntry(Scope scope) {
        return scope.getCurrentEntry();
    }

    @Override
    public TractionId getMilestoneId(Scope scope) {
        // The current entry's id takes precedence. Only when there is no current entry does the
        // inherited lookup supply the id.
        Entry milestoneEntry = getMilestoneEntry(scope);
        if (milestoneEntry != null) {
            return milestoneEntry.getTractionId();
        }
        return super.getMilestoneId(scope);
    }
    

}
