package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * See whether the current section should show titles.
 */
public final class Section_ShowTitles extends BooleanTag {

    public Section_ShowTitles(Configuration config) {
        super(config);
    }
    
    @Override
    public boolean isTrue(Scope scope) {        
        // This reads the section's titles flag; the per-scope title decision is made by a separate
        // tag through shouldShowTitle.
        return isTrueWithDefaultErrorHandling(scope, () -> scope.getCurrentSection().getShowTitles(), false);
    }
 
} // end class Section_ShowTitles
