/*
 * Reuses the inherited entries loop unchanged except for getType, which reports the fixed type
 * "milestones" and ignores the scope it receives.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.query.tag.Entries;

/**
 * Entries loop restricted to type "milestones".
 */
public class Milestones extends Entries {
    public Milestones(Configuration config) {
        super(config);
    }


    public String getType(Scope scope) {
        return "milestones";
    }

}
