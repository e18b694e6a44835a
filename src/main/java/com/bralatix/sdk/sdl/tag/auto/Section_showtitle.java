package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * See whether the current section should show its title in the given scope.
 */
public final class Section_showtitle extends BooleanTag {

    public Section_showtitle(Configuration config) {
        super(config);
    }
    
    @Override
    public boolean isTrue(Scope scope) {        
        // Unlike the always-show flag, this decision is passed the scope itself, so the result can
        // differ from one scope to another.
        return isTrueWithDefaultErrorHandling(scope, () -> scope.getCurrentSection().shouldShowTitle(scope), false);
    }
 
} // end class Section_showtitle
