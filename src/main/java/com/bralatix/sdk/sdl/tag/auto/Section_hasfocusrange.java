package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * Check whether the current section has an associated focus range.
 */
public final class Section_hasfocusrange extends BooleanTag {

    public Section_hasfocusrange(Configuration config) {
        super(config);
    }
    
    @Override
    public boolean isTrue(Scope scope) {        
        // The helper is given false as its fallback, so a section that cannot be resolved is
        // treated as having no focus range.
        return isTrueWithDefaultErrorHandling(scope, () -> scope.getCurrentSection().hasFocusRange(), false);
    }
 
} // end class Section_hasfocusrange
