/*
 * Supplies an Entries tag whose type is "goal" and whose entry is taken from the scope.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.query.tag.Entries;

public class EntryGoal extends Entries {

    public EntryGoal(Configuration config) {
        super(config);
    }

    public String getType(Scope scope) {
        return "goal";
    }

    /**
     * The scope is read on each call, so the result follows its current entry.
     */
    public Entry getEntry(Scope scope) {
        return scope.getCurrentEntry();
    }

}
