/*
 * A boolean scope condition that is true only when the current view has a main entry, which it
 * then makes the scope's current entry.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.sdl.BooleanScopeTag;
import com.bralatix.sdk.sdl.Scope;

public class ViewMainEntry extends BooleanScopeTag {
    public ViewMainEntry(Configuration config) {
        super(config);
    }


    /**
     * {@inheritDoc}
     */
    public boolean isTrue(Scope scope) {
        // A false result leaves the scope's current entry unchanged.
        Entry main = scope.getContext().getTractionView().getMainEntry();
        if (main != null) {
          scope.setCurrentEntry(main);
          return true;
        } else {
          return false;
        }
    }
}
