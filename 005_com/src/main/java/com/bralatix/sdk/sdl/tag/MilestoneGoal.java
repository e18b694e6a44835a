/*
 * Entries tag that reports the type "goal" and takes the current scope entry as the milestone
 * entry, so listing is anchored on the entry being rendered.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.query.tag.Entries;

public class MilestoneGoal extends Entries {
    public MilestoneGoal(Configuration config) {
        super(config);
    }


    @Override
    public String getType(Scope scope) {
        return "goal";
    }
    @Override
    public Entry getMilestoneEntry(Scope scope) {
        // Returned as-is, so this is null when the scope has no current entry.
        return scope.getCurrentEntry();
    }

    
}
