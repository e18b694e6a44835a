/*
 * Acts like EntryGoal, keeping its current-entry lookup, but reports the type "goals".
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;

public class EntryGoals extends EntryGoal {

    public EntryGoals(Configuration config) {
    super(config);
    }

    public String getType(Scope scope) {
        return "goals";
    }

}
