package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * Determines whether the current TractionId's Project has Draft and Publishing enabled or not.
 */
public final class Entry_TractionId_Project_DraftPublishEnabled extends BooleanTag {
    /**
     * Evaluates to false if the project lookup fails, so an error and a disabled draft and publish
     * setting look the same.
     */
    public Entry_TractionId_Project_DraftPublishEnabled(Configuration context) {
        super(context);
    }
    @Override
    public final boolean isTrue(final Scope scope) {
        // isDraftPublishEnabled takes no context, so the result depends only on the project.
        return isTrueWithDefaultErrorHandling(scope, () -> scope.getCurrentEntry().getTractionId().getProject().isDraftPublishEnabled(), false);
    }
    
}
