package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.sdl.Scope;

public class EntryMilestones extends EntryMilestone {

    public EntryMilestones() {
    }

    public String getType(Scope scope) {
        // Differs from EntryMilestone only in the type string it reports.
        return "milestones";
    }

}
