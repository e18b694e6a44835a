/*
 * Answers whether the scope's current section shows attachments, for use as a boolean condition.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * Check whether the section should show attachments.
 */
public final class Section_ShowAttachments extends BooleanTag {

    public Section_ShowAttachments(Configuration config) {
        super(config);
    }
    
    @Override
    public boolean isTrue(Scope scope) {        
        // False is passed as the helper's default result, alongside the supplier that reads the
        // section.
        return isTrueWithDefaultErrorHandling(scope, () -> scope.getCurrentSection().getShowAttachments(), false);
    }
 
} // end class Section_ShowAttachments
