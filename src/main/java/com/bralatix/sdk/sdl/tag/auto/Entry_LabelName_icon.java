/*
 * Gives a boolean tag its truth value from whether the current entry's label name has an icon for
 * the scope's current journal request.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * SDL tag corresponding to {@link com.bralatix.sdk.LabelName#hasIcon(CJournalRequest)}.
 */
public final class Entry_LabelName_icon extends BooleanTag {
    
    public Entry_LabelName_icon(Configuration config) {
        super(config);
    }
        
    @Override
	public final boolean isTrue(Scope scope) {
        // The journal request is read from the scope inside the lambda, and false is the fallback
        // value handed to the helper.
        return isTrueWithDefaultErrorHandling(scope, () -> scope.getCurrentEntry().getLabelName()
            .hasIcon(scope.getCurrentJournalRequest()), false);
    }
    
}
