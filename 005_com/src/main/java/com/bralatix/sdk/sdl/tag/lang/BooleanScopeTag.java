package com.bralatix.sdk.sdl.tag.lang;

/**
 * Boolean tags which need to always create a new scope so they can set
 * temporary variables.
 */
public abstract class BooleanScopeTag extends BooleanTag {

    /**
     * Always create a new scope before calling isTrue.
     */
    @Override
    protected final boolean requiresNewScopeForEvaluation() {
        return true;
    }
    
}
