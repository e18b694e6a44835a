package com.bralatix.sdk.sdl.tag.lang;

import com.bralatix.sdk.sdl.Scope;

/**
 * {@code FalseTag} always returns {@code False}.
 * 
 *
 * 
 */
public final class FalseTag extends BooleanTag {
    
    /**
     * The tag is always false, so a conditional using it takes its false branch.
     */
    @Override
    public final boolean isTrue(Scope scope) {
        return false;
    }
}
