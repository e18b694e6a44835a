package com.bralatix.sdk.sdl.tag.lang;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;

/**
 * A boolean tag which always evaluates to false.
 */
public final class FalseTag extends BooleanTag {

    /**
     * Instantiates a new false tag.
     *
     * @param config the config
     */
    public FalseTag(Configuration config) {
        // Only the boolean value matters for this tag.
        super(config);
    }

    /**
     * Always returns false.
     */
    @Override
    public final boolean isTrue(Scope scope) {
        return false;
    }

}
