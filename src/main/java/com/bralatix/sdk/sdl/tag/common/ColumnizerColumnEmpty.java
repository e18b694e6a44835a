/*
 * Boolean test that is true when the current columnizer slot is empty, which ColumnizerColumns
 * marks by storing index -1 for positions past the end of a shorter column.
 */
package com.bralatix.sdk.sdl.tag.common;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public class ColumnizerColumnEmpty extends BooleanTag {
    
    public ColumnizerColumnEmpty(Configuration parent) {
        super(parent);
    }

    @Override
    public boolean isTrue(Scope iScope) {
        int theIndex = SimpleProperties.loadInt(iScope, ColumnizerTag.VAR_IDX);
        if (theIndex == -1) {
            // empty
            return true;
        }
        
        return false;
    }

}
