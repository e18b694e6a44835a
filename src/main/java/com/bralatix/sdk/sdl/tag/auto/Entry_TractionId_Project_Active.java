/*
 * Answers the boolean tag's isTrue with the active flag of the traction id's project, through the
 * inherited helper with false as its last argument.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * Determines whether the current TractionId's Project is active or not.
 */
public final class Entry_TractionId_Project_Active extends BooleanTag {
    public Entry_TractionId_Project_Active(Configuration context) {
        super(context);
    }
    @Override
    public final boolean isTrue(final Scope scope) {
        return isTrueWithDefaultErrorHandling(scope, () -> scope.getCurrentEntry().getTractionId().getProject().isActive(), false);
    }
    
}
