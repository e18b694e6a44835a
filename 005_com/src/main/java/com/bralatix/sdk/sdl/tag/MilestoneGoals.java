package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.sdl.Scope;

/**
 * Same milestone source as MilestoneGoal, but type "goals".
 */
public class MilestoneGoals extends MilestoneGoal {

    public String getType(Scope scope) {
        return "goals";
    }

}
