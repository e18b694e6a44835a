/*
 * Answers whether the scope's current section shows comments; the getter runs inside a supplier
 * given to the inherited boolean helper along with false as its default.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * See whether the current section shows comments.
 */
public final class Section_ShowComments extends BooleanTag {

    public Section_ShowComments(Configuration config) {
        super(config);
    }
    
    @Override
    public boolean isTrue(Scope scope) {        
        return isTrueWithDefaultErrorHandling(scope, () -> scope.getCurrentSection().getShowComments(), false);
    }
 
} // end class Section_ShowComments
