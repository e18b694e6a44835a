/*
 * Gives a boolean tag its truth value from whether the current entry's label name has the same
 * short name as the tag's "shortName" attribute.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * SDL tag corresponding to {@link com.bralatix.sdk.LabelName#isSameShortName(String)}.
 */
public final class Entry_LabelName_SameShortName extends BooleanTag {
        
    public Entry_LabelName_SameShortName(Configuration config) {
        super(config);
    }
        
    @Override
	public final boolean isTrue(Scope scope) {
        // The attribute is read inside the lambda with null as its third argument, and false is
        // the fallback value given to the helper.
        return isTrueWithDefaultErrorHandling(scope, () -> scope.getCurrentEntry().getLabelName()
                .isSameShortName(getAttributeValue("shortName", scope, null)), false);
    }
    
}
