/*
 * Condition tag that succeeds when the current view has loaded a main entry, and then makes that
 * entry the scope's current entry.
 */
package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanScopeTag;

/**
 * Get the message loaded by the current View.
 */
public class ViewMainEntry extends BooleanScopeTag {
    public ViewMainEntry(Configuration config) {
        super(config);
    }


    @Override
    public boolean isTrue(final Scope scope) {
        final Entry myEntry = scope.getContext().getTractionView().getMainEntry();

        // Without a main entry the scope's current entry is left unchanged and false is returned.
        if (myEntry != null) {
            scope.setCurrentEntry(myEntry);
            return true;
        }
        else {
            return false;
        }
    }
}
