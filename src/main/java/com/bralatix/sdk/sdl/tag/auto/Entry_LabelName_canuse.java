/*
 * Gives a boolean tag its truth value from whether the current entry's label name can be used in
 * the scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * SDL tag corresponding to {@link com.bralatix.sdk.LabelName#canUse(UserContext)}.
 */
public final class Entry_LabelName_canuse extends BooleanTag {
    
    public Entry_LabelName_canuse(Configuration config) {
        super(config);
    }
        
    @Override
	public final boolean isTrue(Scope scope) {
        // The context comes from the same scope as the entry, and false is the fallback value
        // handed to the helper.
        return isTrueWithDefaultErrorHandling(scope, () -> scope.getCurrentEntry().getLabelName().canUse(scope.getContext()), false);
    }
    
}
