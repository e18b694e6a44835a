/*
 * Defines a boolean scope tag whose isTrue test returns false for every scope, without reading any
 * attributes or scope contents.
 */
package com.bralatix.sdldoc.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanScopeTag;
import com.bralatix.sdk.sdl.Scope;

public class SdlDocTag extends BooleanScopeTag {
    public SdlDocTag(Configuration config) {
        super(config);
    }


    /**
     * <p>
     * Always false.
     */
    public boolean isTrue(Scope scope) {
        return false;
    }
}
