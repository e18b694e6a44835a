package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * Check whether the current section (context) is active.
 */
public final class Section_Active extends BooleanTag {

    public Section_Active(Configuration config) {
        super(config);
    }
    
    @Override
    public boolean isTrue(Scope scope) {        
        // The trailing false is the fallback passed to the helper when the section lookup or
        // getter cannot produce a result.
        return isTrueWithDefaultErrorHandling(scope, () -> scope.getCurrentSection().getActive(), false);
    }
 
} // end class Section_Active
