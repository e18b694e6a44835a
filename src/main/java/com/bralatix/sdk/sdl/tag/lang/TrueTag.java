package com.bralatix.sdk.sdl.tag.lang;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;

/**
 * Always true.
 * <p>
 * Possibly useful in a {@link SwitchTag} to denote a catch-all case.
 */
public final class TrueTag extends BooleanTag {
    
    public TrueTag(Configuration config) {
        super(config);
    }

    @Override
    public final boolean isTrue(Scope scope) {
        // Always true, so in a SwitchTag it matches and stops the search at its position; cases
        // after it are never tested.
        return true;
    }
}
