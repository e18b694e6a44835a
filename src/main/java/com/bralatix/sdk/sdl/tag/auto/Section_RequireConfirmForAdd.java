package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * Check whether we require confirmation to add a child item to this section.
 */
public final class Section_RequireConfirmForAdd extends BooleanTag {

    public Section_RequireConfirmForAdd(Configuration config) {
        super(config);
    }
    
    @Override
    public boolean isTrue(Scope scope) {        
        // If the section or the flag cannot be read, the helper is given false as its fallback,
        // which means no confirmation is required.
        return isTrueWithDefaultErrorHandling(scope, () -> scope.getCurrentSection().getRequireConfirmForAdd(), false);
    }
 
} // end class Section_RequireConfirmForAdd
