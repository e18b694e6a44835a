package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.sdl.Scope;

/**
 * Entries loop restricted to type "milestones".
 */
public class Milestones extends Entries {

    public String getType(Scope scope) {
        return "milestones";
    }

}
