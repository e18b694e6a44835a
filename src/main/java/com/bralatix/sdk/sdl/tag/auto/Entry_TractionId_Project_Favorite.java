package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * Determines whether the current TractionId's Project is a favorite in the scope's context or not.
 */
public final class Entry_TractionId_Project_Favorite extends BooleanTag {
    /**
     * The favorite flag depends on the scope's context, and it falls back to false whenever the
     * lookup fails.
     */
    public Entry_TractionId_Project_Favorite(Configuration context) {
        super(context);
    }
    @Override
    public final boolean isTrue(final Scope scope) {
        // Passing scope.getContext is required; the same project can be a favorite in one context
        // and not in another.
        return isTrueWithDefaultErrorHandling(scope, () -> scope.getCurrentEntry().getTractionId().getProject().isFavorite(scope.getContext()), false);
    }
    
}
