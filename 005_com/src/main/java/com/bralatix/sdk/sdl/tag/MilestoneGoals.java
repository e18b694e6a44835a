/*
 * Same milestone anchoring as MilestoneGoal, inherited from it, but reports the type "goals"
 * instead of "goal".
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;

public class MilestoneGoals extends MilestoneGoal {
    public MilestoneGoals(Configuration config) {
        super(config);
    }


    public String getType(Scope scope) {
        return "goals";
    }

}
