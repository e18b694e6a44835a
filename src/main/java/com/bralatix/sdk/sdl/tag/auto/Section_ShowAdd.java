package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * See whether the current section shows the add button.
 */
public final class Section_ShowAdd extends BooleanTag {

    public Section_ShowAdd(Configuration config) {
        super(config);
    }
    
    @Override
    public boolean isTrue(Scope scope) {        
        // The false argument is the fallback passed to the helper when the current section cannot
        // be resolved.
        return isTrueWithDefaultErrorHandling(scope, () -> scope.getCurrentSection().getShowAdd(), false);
    }
 
} // end class Section_ShowAdd
