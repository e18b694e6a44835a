package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * See whether the current section shows the details.
 */
public final class Section_ShowDetails extends BooleanTag {

    public Section_ShowDetails(Configuration config) {
        super(config);
    }
    
    @Override
    public boolean isTrue(Scope scope) {        
        // The helper is given false as its fallback when the section lookup or the getter does not
        // yield a value.
        return isTrueWithDefaultErrorHandling(scope, () -> scope.getCurrentSection().getShowDetails(), false);
    }
 
} // end class Section_ShowDetails
