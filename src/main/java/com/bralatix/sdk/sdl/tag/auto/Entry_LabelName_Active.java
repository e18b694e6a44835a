/*
 * Gives a boolean tag its truth value from whether the current entry's label name is active.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * SDL tag corresponding to {@link com.bralatix.sdk.LabelName#isActive()}.
 */
public final class Entry_LabelName_Active extends BooleanTag {
    
    public Entry_LabelName_Active(Configuration config) {
        super(config);
    }
        
    @Override
	public final boolean isTrue(Scope scope) {
        // The entry-to-label-name chain runs inside the lambda, and false is the fallback value
        // handed to the helper.
        return isTrueWithDefaultErrorHandling(scope, () -> scope.getCurrentEntry().getLabelName().isActive(), false);
    }
    
}
