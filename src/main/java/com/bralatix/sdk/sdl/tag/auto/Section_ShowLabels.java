package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * See whether the current section should show the labels.
 */
public final class Section_ShowLabels extends BooleanTag {

    public Section_ShowLabels(Configuration config) {
        super(config);
    }
    
    @Override
    public boolean isTrue(Scope scope) {        
        // The helper is given false as its fallback, so labels stay hidden when the current
        // section cannot be resolved.
        return isTrueWithDefaultErrorHandling(scope, () -> scope.getCurrentSection().getShowLabels(), false);
    }
 
} // end class Section_ShowLabels
