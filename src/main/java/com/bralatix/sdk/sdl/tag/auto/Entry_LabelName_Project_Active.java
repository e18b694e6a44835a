/*
 * Gives a boolean tag its truth value from whether the project of the current entry's label name
 * is active.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * SDL tag corresponding to {@link com.bralatix.sdk.Project#isActive()}.
 */
public final class Entry_LabelName_Project_Active extends BooleanTag {
    
    public Entry_LabelName_Project_Active(Configuration config) {
        super(config);
    }
        
    @Override
	public final boolean isTrue(Scope scope) {
        // The three-step chain from entry to label name to project runs inside the lambda, and
        // false is the fallback value passed in.
        return isTrueWithDefaultErrorHandling(scope, () -> scope.getCurrentEntry().getLabelName().getProject().isActive(), false);
    }
    
}
