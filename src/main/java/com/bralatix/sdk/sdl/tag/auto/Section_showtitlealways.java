package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * Check whether the section should always show its title.
 */
public final class Section_showtitlealways extends BooleanTag {

    public Section_showtitlealways(Configuration config) {
        super(config);
    }
    
    @Override
    public boolean isTrue(Scope scope) {        
        // This ignores the scope, unlike the shouldShowTitle tag; the helper is given false as its
        // fallback when the section is unavailable.
        return isTrueWithDefaultErrorHandling(scope, () -> scope.getCurrentSection().shouldShowTitleAlways(), false);
    }
 
} // end class Section_showtitlealways
