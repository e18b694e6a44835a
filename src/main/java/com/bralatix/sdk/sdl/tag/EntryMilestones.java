/*
 * Keeps EntryMilestone's current-entry lookup unchanged and only reports the type "milestones"
 * instead.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;

public class EntryMilestones extends EntryMilestone {

    public EntryMilestones(Configuration config) {
    super(config);
    }

    public String getType(Scope scope) {
        return "milestones";
    }

}
