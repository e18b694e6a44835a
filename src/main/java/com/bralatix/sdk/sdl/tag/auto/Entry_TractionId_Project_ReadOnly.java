package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * Determines whether the current TractionId's Project is in Read Only mode or not.
 */
public final class Entry_TractionId_Project_ReadOnly extends BooleanTag {
    /**
     * Evaluates to false if the lookup fails, so a missing project looks the same as a writable
     * one.
     */
    public Entry_TractionId_Project_ReadOnly(Configuration context) {
        super(context);
    }
    @Override
    public final boolean isTrue(final Scope scope) {
        // isReadOnly takes no context here, so the result depends only on the project.
        return isTrueWithDefaultErrorHandling(scope, () -> scope.getCurrentEntry().getTractionId().getProject().isReadOnly(), false);
    }
    
}
